package com.galnovik.moxingchuliar

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

/** The login dialog's show listener: forwards its captured state to [DashboardActivity.onLoginDialogShow]. */
class LoginDialogShowListener(
    @JvmField val alertDialog: AlertDialog,
    @JvmField val nameInput: EditText,
    @JvmField val passwordInput: EditText,
    @JvmField val captchaInput: EditText,
    @JvmField val captchaId: Ref.ObjectRef<String>,
    @JvmField val activity: DashboardActivity,
    @JvmField val initialLogin: Boolean,
    @JvmField val question: TextView
) : DialogInterface.OnShowListener {

    /**
     * Fires when the dialog is shown. The captcha id is a mutable box, so a handler holding the
     * same Ref sees any value replaced through it.
     */
    override fun onShow(dialog: DialogInterface) {
        DashboardActivity.onLoginDialogShow(alertDialog, nameInput, passwordInput, captchaInput, captchaId, activity, initialLogin, question, dialog)
    }
}
