package com.weltania.file

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.weltania.file.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        val fileManager = ComponentName("com.android.documentsui", "com.android.documentsui.files.FilesActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
            addActivityIfNotPresent(fileManager)
            addIntentFilterForActivity(fileManager, IntentFilter(Intent.ACTION_VIEW, "vnd.android.document/root"))
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

        val intent = shadowOf(activity).nextStartedActivity
        println(intent?.toUri(0) ?: ShadowToast.getTextOfLatestToast())
    }
}
