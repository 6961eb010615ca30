/*
 * Checks both outcomes of launching MainActivity: with a file manager installed it opens that
 * manager on this app's root and finishes, and without one it shows a toast and finishes.
 */
package com.weltania.file.activity

import android.content.Intent
import android.provider.DocumentsContract
import com.weltania.file.FileTestRunner
import com.weltania.file.R
import com.weltania.file.installFileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(FileTestRunner::class)
class MainActivityTest {

    /**
     * Built like a home-screen start, as in LauncherExample.
     */
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    @Test
    fun opensTheFileManagerOnThisAppsRoot() {
        val fileManager = installFileManager()

        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(fileManager, started.component)
        // Root id / under the provider's authority is the root that lists the whole file system.
        assertEquals(DocumentsContract.buildRootUri("com.weltania.file.documentsProvider", "/"), started.data)
        assertEquals("vnd.android.document/root", started.type)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun toastsWhenNoFileManagerIsInstalled() {
        // No file manager is installed here, so nothing resolves and no activity is started.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.create_file_manager_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
