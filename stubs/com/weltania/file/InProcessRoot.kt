/*
 * Stand-in for root, su running app_process: nothing here can start a root process. Set as
 * AuthState.root, it takes the daemon's command, starts the ServiceHost that it names inside this
 * process through ServiceHost's own start code, and hands its binders to the app as from another
 * process: wrapped so that queryLocalInterface is null and every call crosses through Parcels.
 */
package com.weltania.file

import android.app.ActivityThread
import android.os.IBinder
import android.os.IInterface

object InProcessRoot : (String) -> Unit {

    override fun invoke(command: String) {
        // A shell would background on &; here that word is dropped and the host starts on the
        // calling thread.
        val words = command.split(" ").filter { it != "&" }
        val args = words.drop(words.indexOf(ServiceHost::class.java.name) + 1).toTypedArray()
        val intent = ServiceHost.start(args).getAppIntent(args[1])
        val binders = intent.getBundleExtra(ServiceHost.EXTRA_BINDERS)!!
        binders.keySet().forEach { binders.putBinder(it, Remote(binders.getBinder(it)!!)) }
        ActivityThread.currentApplication().sendBroadcast(intent)
    }

    private class Remote(binder: IBinder) : IBinder by binder {
        override fun queryLocalInterface(descriptor: String): IInterface? = null
    }
}
