/*
 * Runs the login request on the IO dispatcher and acts on its Boolean result. On success it closes
 * the dialog and either sets up the dashboard for a first login or refreshes it. On failure it
 * asks for a new captcha.
 */
package com.galnovik.moxingchuliar

import android.content.Context.MODE_PRIVATE
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DashboardActivity.completeLogin(
    dialog: AlertDialog,
    initialLogin: Boolean,
    name: String,
    password: String,
    captchaId: Ref.ObjectRef<String>,
    captchaAnswer: String,
    captchaQuestion: TextView,
    captchaInput: EditText
) {
    // captchaId.element is read when the request starts, so it must already hold the id from the
    // latest captcha fetch.
    val success = withContext(Dispatchers.IO) { loginToServer(name, password, captchaId.element, captchaAnswer) }
    if (success) {
        dialog.dismiss()
        if (initialLogin) {
            // apply() stores the first-login flag in the "moxing" preferences without blocking the
            // main thread.
            getSharedPreferences("moxing", MODE_PRIVATE).edit().putBoolean("initial_login_completed", true).apply()
            initializeDashboard()
        } else {
            updateNetworkState()
            loadProjectsFromServer()
        }
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "登录失败，请检查账号、密码或验证码", Toast.LENGTH_LONG).show()
        // The same captchaId holder is passed on, so a new id can be written into it before the
        // next try.
        loadCaptchaQuestion(captchaQuestion, captchaInput, captchaId)
    }
}
