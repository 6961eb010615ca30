package com.weltania.file

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

object me {
    /** The main thread's dispatcher. */
    fun Application(): CoroutineContext = Dispatchers.Main
}
