/*
 * Runs the password change on the IO dispatcher, then back on the caller's context shows a short
 * toast reporting success or failure.
 */
package com.galnovik.moxingchuliar

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DashboardActivity.changePasswordAndShowResult(oldPassword: String, newPassword: String) {
    val ok = withContext(Dispatchers.IO) { changePasswordOnServer(oldPassword, newPassword) }
    Toast.makeText(this, if (ok) "密码已修改" else "密码修改失败", Toast.LENGTH_SHORT).show()
}
