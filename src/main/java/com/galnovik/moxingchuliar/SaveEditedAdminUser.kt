/*
 * Sends a PATCH for one admin user on the IO dispatcher and keeps any thrown exception as the
 * result. It then shows a toast and reloads the user list on success.
 */
package com.galnovik.moxingchuliar

import android.widget.Toast
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun DashboardActivity.saveEditedAdminUser(originalName: String, payload: JSONObject) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // Spaces in the user name are sent as %20 rather than '+' in the path segment
            adminUserRequest("/api/admin/users/${URLEncoder.encode(originalName, "UTF-8").replace("+", "%20")}", "PATCH", payload)
        }
    }
    if (result.isSuccess) {
        Toast.makeText(this, "用户资料已保存", Toast.LENGTH_SHORT).show()
        showAdminUsers()
    }
    // A failure toasts the exception's message, or a fallback when it has none. Success has no
    // exception, so only one toast appears.
    result.exceptionOrNull()?.let { Toast.makeText(this, it.message ?: "保存失败", Toast.LENGTH_LONG).show() }
}
