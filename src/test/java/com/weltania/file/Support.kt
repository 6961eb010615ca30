/*
 * Test helpers: a runner that skips one class's instrumentation, plus functions that start or
 * forget the daemon, wait on the main looper and register a file manager. AuthState keeps its
 * binders in a companion field, so tests call startDaemon or stopDaemon to set the state they
 * need.
 */
package com.weltania.file

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric, less its instrumentation of AuthenticationRequiredException: SDK 35's constructor that
 * reads a Parcel makes the instrumenting ASM fail (NegativeArraySizeException), and the class needs no
 * shadow.
 */
class FileTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotInstrumentClass("android.app.AuthenticationRequiredException").build()
}

/** Starts the daemon through the root stand-in, as DialogPresenter does, and delivers its binders. */
fun startDaemon() {
    // Swapping the root runner lets the daemon command run without su.
    AuthState.root = InProcessRoot
    AuthState.root(AuthState.getDaemonInfo())
    // Idling the main looper delivers the binder broadcast to AuthState.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Leaves AuthState with no daemon, as at a new start of the app. */
fun stopDaemon() {
    // An Intent with no extras makes onReceive store null binders.
    AuthState().onReceive(RuntimeEnvironment.getApplication(), Intent())
}

/** Runs the main looper until the work of other threads makes the condition true. */
fun idleUntil(condition: () -> Boolean) {
    // At most 500 rounds about 10 ms apart, so the wait gives up after roughly five seconds.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}

/** Installs a file manager: an activity that views document roots, in Robolectric's package manager. */
fun installFileManager(): ComponentName {
    val fileManager = ComponentName("com.android.documentsui", "com.android.documentsui.files.FilesActivity")
    shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
        addActivityIfNotPresent(fileManager)
        // The same document-root MIME type that ProviderResolver resolves, so it finds this
        // activity.
        addIntentFilterForActivity(fileManager, IntentFilter(Intent.ACTION_VIEW, "vnd.android.document/root"))
    }
    return fileManager
}
