package com.weltania.file

import kotlinx.coroutines.Job

object vf {
    /** A new job, the parent of the coroutines that its owner launches. */
    fun Application(): Job = Job()
}
