/*
 * Tests the root dialog of MaxwellDialogActivity: its title and message, cancel giving
 * RESULT_CANCELED, confirm starting the daemon so a later launch finishes with RESULT_OK, a
 * failing root shown as a toast, and destroy keeping a start still in flight from reaching the
 * view. Each test begins with no daemon and sets AuthState.root for its case.
 */
package com.weltania.file.activity

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.weltania.file.AuthState
import com.weltania.file.InProcessRoot
import com.weltania.file.FileTestRunner
import com.weltania.file.R
import com.weltania.file.idleUntil
import com.weltania.file.stopDaemon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.util.concurrent.CountDownLatch

@RunWith(FileTestRunner::class)
class MaxwellDialogActivityTest {

    @Before
    fun noDaemon() = stopDaemon()

    private fun launch() = Robolectric.buildActivity(MaxwellDialogActivity::class.java).setup().get()

    private fun click(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Runs what the click posted to the main looper, such as the dismissal and the activity's
        // reaction.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun dialogAsksForRootAndCancelGivesCanceled() {
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!

        assertEquals(activity.getString(R.string.dialog_title_maxwell),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(View.VISIBLE, message.visibility)
        // The message is formatted with the exact command that getDaemonInfo builds.
        assertEquals(activity.getString(R.string.not_allow_authorization, AuthState.getDaemonInfo()), message.text.toString())

        click(DialogInterface.BUTTON_NEGATIVE)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun confirmStartsTheDaemonAndTheNextStartFinishesWithOk() {
        AuthState.root = InProcessRoot
        launch()

        click(DialogInterface.BUTTON_POSITIVE)
        // The start finishes on another thread, so the test idles the main looper until live
        // binders arrive.
        idleUntil { AuthState.getDaemon() != null }
        val again = launch()

        // With the daemon already alive, the next launch finishes at once with RESULT_OK.
        assertTrue(again.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
    }

    @Test
    fun rootThatFailsShowsItsMessageAndLeavesNoDaemon() {
        AuthState.root = { throw IOException("su: not found") }
        launch()

        click(DialogInterface.BUTTON_POSITIVE)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        // The toast carries the exception's message, not its toString.
        assertEquals("su: not found", ShadowToast.getTextOfLatestToast())
        // A failed root leaves the binders null.
        assertNull(AuthState.getDaemon())
    }

    @Test
    fun destroyCancelsTheStartAndTheViewHearsNoMore() {
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        // started signals that root is inside its call, and release holds it there until after
        // destroy, when it throws.
        AuthState.root = { started.countDown(); release.await(); throw IOException("su: too late") }
        val controller = Robolectric.buildActivity(MaxwellDialogActivity::class.java).setup()
        click(DialogInterface.BUTTON_POSITIVE)
        idleUntil { started.count == 0L }

        controller.destroy()
        release.countDown()
        // About 200 ms of idling gives a late failure the chance to reach the view; no toast means
        // the cancellation dropped it.
        repeat(20) { Thread.sleep(10); ShadowLooper.idleMainLooper() }

        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
