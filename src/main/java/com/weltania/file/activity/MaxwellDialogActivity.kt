/*
 * Gates the caller on the root daemon being available and reports the outcome as an activity
 * result. If AuthState already has a daemon, it finishes at once; otherwise a non-cancelable
 * confirm dialog offers to start it, and confirming runs presenter.startDaemon on the main
 * dispatcher behind a progress dialog. Any dismissal finishes the activity. The result code is
 * recomputed from AuthState at finish time, so it gives RESULT_OK only if the daemon is present
 * then.
 */
package com.weltania.file.activity

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.weltania.file.AuthState
import com.weltania.file.ConfirmDialog
import com.weltania.file.CustomProgressDialog
import com.weltania.file.DialogPresenter
import com.weltania.file.DialogUtils
import com.weltania.file.DialogView
import com.weltania.file.Presenter
import com.weltania.file.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class MaxwellDialogActivity : AppCompatActivity(), DialogView, CoroutineScope {

    /**
     * Parent of every coroutine launched from this scope; cancelling it in onDestroy cancels them.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
            get() = Dispatchers.Main + job

    /**
     * Assigned only through setPresenter; since it is lateinit, onDestroy throws if nothing has
     * called setPresenter by then.
     */
    private lateinit var presenter: Presenter

    private lateinit var progressDialog: CustomProgressDialog

    override fun showProgress(show: Boolean) {
        if (show) progressDialog.show() else progressDialog.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initProgressDialog()
        DialogPresenter(this)

        if (hasRootAccess) {
            finishWithResult()
        } else {
            val dialog = ConfirmDialog(this, true)
            dialog.setTitle(R.string.dialog_title_maxwell)
            dialog.setCancelable(false)
            DialogUtils.setup(dialog)
            dialog.setOnConfirmListener(ConfirmDialog.OnConfirmListener {
                launchRootDaemon()
            })
            dialog.setOnDismissListener {
                finishWithResult()
            }
            // Avoids showing a window for an activity that is already finishing.
            if (!isFinishing) {
                dialog.show()
                dialog.setMessage(getString(R.string.not_allow_authorization, AuthState.getDaemonInfo()))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        destroyPresenter()
    }

    fun destroyPresenter() {
        presenter.destroy()
    }

    override fun showMessage(content: String) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show()
    }

    override fun setPresenter(presenter: Presenter) {
        this.presenter = presenter
    }

    private val hasRootAccess: Boolean
        get() = AuthState.getDaemon() != null

    private fun initProgressDialog() {
        progressDialog = CustomProgressDialog.create(this)
        progressDialog.configure(false)
    }

    private fun finishWithResult() {
        showProgress(false)
        setResult(if (hasRootAccess) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Returns the launched Job; the progress dialog stays visible until finishWithResult hides it.
     */
    private fun launchRootDaemon() = launch {
        showProgress(true)
        presenter.startDaemon()
    }
}
