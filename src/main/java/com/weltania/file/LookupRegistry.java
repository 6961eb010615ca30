/*
 * Turns the daemon's FileService binder, fetched from AuthState, into a FileLookup proxy for the
 * app.
 */
package com.weltania.file;

import android.os.IBinder;

public class LookupRegistry {

  /**
   * The daemon's FileLookup, or null when the daemon does not run.
   */
  public static FileLookup getService() {
    IBinder binder = AuthState.getBinder(FileService.class);
    return binder != null ? FileLookup.Stub.asInterface(binder) : null;
  }
}
