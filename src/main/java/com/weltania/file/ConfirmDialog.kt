/*
 * Wraps AlertDialog so that a listener set at any time runs on confirm, and a cancel button is
 * added only when withCancel is true.
 */
package com.weltania.file

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * A dialog with a confirm button and, when asked for, a cancel button; either closes it.
 */
class ConfirmDialog(context: Context, withCancel: Boolean) : AlertDialog(context) {

    fun interface OnConfirmListener {
        fun onConfirm()
    }

    private var onConfirmListener: OnConfirmListener? = null

    init {
        // An empty message keeps the message view, so that a message set after show() shows.
        setMessage("")
        // With no listener set, confirming only dismisses.
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok)) { _, _ -> onConfirmListener?.onConfirm() }
        // The empty handler is enough, since AlertDialog dismisses after a button click.
        if (withCancel) setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel)) { _, _ -> }
    }

    fun setOnConfirmListener(listener: OnConfirmListener) {
        onConfirmListener = listener
    }
}
