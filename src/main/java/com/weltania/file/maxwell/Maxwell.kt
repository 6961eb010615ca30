/*
 * Hosts a FileService: the constructor creates it and registers it through putAppBinder, and
 * runCommon does nothing.
 */
package com.weltania.file.maxwell

import androidx.annotation.Keep
import com.weltania.file.FileService
import com.weltania.file.ServiceHost

@Keep
class Maxwell : ServiceHost {

    val service: FileService

    constructor(args: Array<out String>?) : super(args) {
        service = FileService()
        putAppBinder(service)
    }

    override fun runCommon() {
    }
}
