/*
 * Sends a new user's fields as a JSON POST to the admin users endpoint on the IO dispatcher, then
 * back on the caller's context shows a long toast summarising the reply's defaults object and
 * refreshes the user list; any thrown error becomes a toast with its message instead.
 */
package com.galnovik.moxingchuliar

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun DashboardActivity.createAdminUser(name: String, displayName: String, password: String, accountType: String, project: String) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            adminUserRequest(
                "/api/admin/users",
                "POST",
                JSONObject()
                    .put("name", name)
                    .put("displayName", displayName)
                    .put("password", password)
                    .put("accountType", accountType)
                    .put("project", project)
            )
        }
    }
    result.onSuccess { json ->
        val defaults = json.optJSONObject("defaults")
        // The fallback labels apply only when defaults is absent altogether; if the object exists
        // but lacks a key, optString yields an empty string instead.
        val msg = if (defaults?.optBoolean("joinedExistingProject") == true) {
            "用户已加入项目：${defaults.optString("project")}"
        } else {
            val projectName = defaults?.optString("project") ?: "默认项目"
            val building = defaults?.optString("building") ?: "楼栋1"
            val floor = defaults?.optString("floor") ?: "楼层1"
            "用户已创建：$projectName / $building / $floor"
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        showAdminUsers()
    }.onFailure { Toast.makeText(this, it.message ?: "用户创建失败", Toast.LENGTH_LONG).show() }
}
