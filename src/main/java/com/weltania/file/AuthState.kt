/*
 * Tracks the root daemon from the app side: getDaemonInfo builds the command, root runs it through
 * su, ServiceHost in the new process broadcasts its binders, and onReceive keeps them in the
 * shared companion field. The lookups read that field and give null until the broadcast arrives or
 * once any binder in it has died.
 */
package com.weltania.file

import android.app.ActivityThread
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.weltania.file.maxwell.Maxwell
import java.io.IOException

/**
 * Keeps the binders that the root daemon hands to the app: its manifest receiver takes the broadcast
 * that ServiceHost sends. Every state query is null unless the daemon lives.
 */
class AuthState : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the extra stores null, which is how stopDaemon clears the state.
        binders = intent.getBundleExtra(ServiceHost.EXTRA_BINDERS)
    }

    companion object {

        private var binders: Bundle? = null

        /** Runs a shell command as root and throws when it fails. */
        @JvmStatic
        var root: (String) -> Unit = { command ->
            val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("su: $output")
        }

        /** The daemon's binders by class name, while all of them live. */
        @JvmStatic
        fun current(): Bundle? =
            binders?.takeIf { b -> b.keySet().all { b.getBinder(it)?.isBinderAlive == true } }

        /** A binder of the running daemon. */
        @JvmStatic
        fun getDaemon(): IBinder? = current()?.run { keySet().firstOrNull()?.let { getBinder(it) } }

        /**
         * The key is the binder object's class name, as putAppBinder stores it.
         */
        @JvmStatic
        fun getBinder(type: Class<*>): IBinder? = current()?.getBinder(type.name)

        /** The shell command that starts the daemon in the background: ServiceHost running Maxwell. */
        @JvmStatic
        fun getDaemonInfo(): String {
            val app = ActivityThread.currentApplication()
            // The trailing & lets su return while the daemon keeps running; the APK path and the
            // package both come from this app.
            return "app_process -Djava.class.path=${app.packageCodePath} /system/bin " +
                "${ServiceHost::class.java.name} ${Maxwell::class.java.name} ${app.packageName} &"
        }
    }
}
