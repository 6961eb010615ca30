/*
 * It asserts nothing; the printed line shows whether MainActivity passed its launch on to the
 * installed file manager or only showed a toast.
 */
package com.weltania.file

import android.content.Intent
import com.weltania.file.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The README's start: Robolectric plays Android, a file manager is installed, and the launcher starts
 * MainActivity; it prints the intent that MainActivity hands on, or its toast.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherExample {

    @Test
    fun start() {
        installFileManager()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

        // setup takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

        // Null when MainActivity started no activity, and then the latest toast is printed
        // instead.
        val intent = shadowOf(activity).nextStartedActivity
        println(intent?.toUri(0) ?: ShadowToast.getTextOfLatestToast())
    }
}
