package com.galnovik.moxingchuliar

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

/** Dialog show listener that forwards its captured state to [DashboardActivity.onDialogShow]. */
class LoginDialogShowListener(
    @JvmField val alertDialog: AlertDialog,
    @JvmField val firstInput: EditText,
    @JvmField val secondInput: EditText,
    @JvmField val thirdInput: EditText,
    @JvmField val holder: Ref.ObjectRef<*>,
    @JvmField val activity: DashboardActivity,
    @JvmField val flag: Boolean,
    @JvmField val textView: TextView
) : DialogInterface.OnShowListener {

    /**
     * Fires when the dialog is shown. The holder is a mutable box, so a handler holding the same
     * Ref sees any value replaced through it.
     */
    override fun onShow(dialog: DialogInterface) {
        DashboardActivity.onDialogShow(alertDialog, firstInput, secondInput, thirdInput, holder, activity, flag, textView, dialog)
    }
}
