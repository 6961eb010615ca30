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

    private val job = Job()

    init {
        view.setPresenter(this)
    }

    override fun startDaemon() {
        CoroutineScope(me.Application() + job).launch {
            runCatching { withContext(Dispatchers.IO) { AuthState.root(AuthState.getDaemonInfo()) } }
                .onFailure { view.showMessage(it.message ?: it.toString()) }
            view.showProgress(false)
        }
    }

    override fun destroy() {
        job.cancel()
    }
}
