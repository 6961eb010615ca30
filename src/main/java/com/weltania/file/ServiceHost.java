/*
 * Runs inside the root process that app_process starts. main creates the host subclass named in
 * its args and runs its runCommon, broadcasts the binders put with putAppBinder to the app's
 * package, and then blocks in Looper.loop so the process keeps serving them; AuthState takes the
 * broadcast on the app side.
 */
package com.weltania.file;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

/**
 * The root daemon's process: app_process runs main, which creates the host subclass that it names,
 * hands the binders that the host put to the app with a broadcast, and keeps running for them.
 */
public abstract class ServiceHost {

  public static final String ACTION_BINDERS = "com.weltania.file.action.BINDERS";
  public static final String EXTRA_BINDERS = "binders";

  private final Bundle binders = new Bundle();

  public ServiceHost(String[] args) {
  }

  /**
   * Keeps the binder for the app, under its class's name.
   */
  public void putAppBinder(IBinder binder) {
    // The class name is the key, so a second binder of the same class replaces the first.
    binders.putBinder(binder.getClass().getName(), binder);
  }

  public abstract void runCommon();

  /**
   * The broadcast that hands this host's binders to the app's package.
   */
  public Intent getAppIntent(String packageName) {
    return new Intent(ACTION_BINDERS).setPackage(packageName).putExtra(EXTRA_BINDERS, binders);
  }

  /**
   * Creates the host class named first in args, with all of args, and runs it.
   */
  public static ServiceHost start(String[] args) throws ReflectiveOperationException {
    // args[0] picks the class, and the whole array, that name included, goes to its String[]
    // constructor; a class that is not a ServiceHost fails the cast.
    ServiceHost host = (ServiceHost) Class.forName(args[0])
        .getConstructor(String[].class).newInstance((Object) args);
    host.runCommon();
    return host;
  }

  /**
   * The entry for app_process: args are the host's class name and the app's package.
   */
  public static void main(String[] args) throws ReflectiveOperationException {
    Looper.prepareMainLooper();
    Context context = ActivityThread.systemMain().getSystemContext();
    // With getDaemonInfo's command, args holds Maxwell's class name and then the app's package.
    context.sendBroadcast(start(args).getAppIntent(args[1]));
    Looper.loop();
  }
}
