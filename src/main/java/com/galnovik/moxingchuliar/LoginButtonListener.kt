package com.galnovik.moxingchuliar

import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

/** The login dialog's login button: forwards its captured state to [DashboardActivity.onLoginButtonClick]. */
class LoginButtonListener(
    @JvmField val nameInput: EditText,
    @JvmField val passwordInput: EditText,
    @JvmField val captchaInput: EditText,
    @JvmField val captchaId: Ref.ObjectRef<String>,
    @JvmField val activity: DashboardActivity,
    @JvmField val alertDialog: AlertDialog,
    @JvmField val initialLogin: Boolean,
    @JvmField val question: TextView
) : View.OnClickListener {

    /**
     * Forwards the clicked view last, after the captured state. Through the shared captcha id Ref,
     * the handler can replace a value that other listeners holding the same Ref will see.
     */
    override fun onClick(view: View) {
        DashboardActivity.onLoginButtonClick(nameInput, passwordInput, captchaInput, captchaId, activity, alertDialog, initialLogin, question, view)
    }
}
