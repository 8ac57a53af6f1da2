/*
 * Fetches a captcha pair off the main thread, putting its id into the shared holder and its
 * question into the label.
 */
package com.galnovik.moxingchuliar

import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DashboardActivity.fetchCaptchaQuestion(
    captchaId: Ref.ObjectRef<String>,
    captchaQuestion: TextView
) {
    val captcha = withContext(Dispatchers.IO) { fetchCaptcha() }
    captchaId.element = captcha.first
    // The id is stored even when the question is blank.
    captchaQuestion.text =
        if (captcha.second.isBlank()) "验证码题目加载失败，请点换一题" else "验证码题目：${captcha.second}"
}
