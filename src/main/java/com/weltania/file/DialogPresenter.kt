/*
 * The presenter registers itself with its view when built, and every startDaemon coroutine runs
 * under one Job, so a single destroy cancels them all.
 */
package com.weltania.file

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts the daemon for its view: runs AuthState's daemon command as root, off the main thread.
 */
class DialogPresenter(private val view: DialogView) : Presenter {

    /**
     * Once cancelled, a later startDaemon's coroutine is cancelled before its body runs.
     */
    private val job = Job()

    init {
        view.setPresenter(this)
    }

    override fun startDaemon() {
        CoroutineScope(Dispatchers.Main + job).launch {
            // Only root's failure is caught: once destroy cancels the job, the view is left alone.
            val failure = withContext(Dispatchers.IO) { runCatching { AuthState.root(AuthState.getDaemonInfo()) }.exceptionOrNull() }
            failure?.let { view.showMessage(it.message ?: it.toString()) }
            // Progress is hidden whether root succeeded or failed.
            view.showProgress(false)
        }
    }

    override fun destroy() {
        job.cancel()
    }
}
