/*
 * A ProgressDialog that configure turns into an indeterminate spinner, cancelable or not as the
 * caller asks.
 */
package com.weltania.file

import android.app.ProgressDialog
import android.content.Context

class CustomProgressDialog(context: Context) : ProgressDialog(context) {

    fun configure(cancelable: Boolean) {
        setCancelable(cancelable)
        isIndeterminate = true
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = CustomProgressDialog(context)
    }
}
