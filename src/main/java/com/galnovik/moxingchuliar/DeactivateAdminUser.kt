package com.galnovik.moxingchuliar

import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.net.URLEncoder

/** Deactivates the admin user [name] on the server and reports the outcome with a toast. */
internal class DeactivateAdminUser(
    private val name: String,
    private val activity: DashboardActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The request runs on the IO dispatcher, and the toasts below run back in the caller's
        // context.
        val result = withContext(Dispatchers.IO) {
            // Any request failure becomes a failed Result instead of propagating out of the
            // coroutine.
            runCatching {
                // Spaces must appear as %20 in the path segment, not as '+'
                val encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
                activity.adminUserRequest("/api/admin/users/$encoded", "DELETE")
            }
        }
        result.onSuccess {
            Toast.makeText(activity, "用户已注销", Toast.LENGTH_SHORT).show()
            activity.showAdminUsers()
        }
        result.onFailure {
            // The exception's own message wins; the fixed text is used only when that message is
            // null.
            Toast.makeText(activity, it.message ?: "用户注销失败", Toast.LENGTH_LONG).show()
        }
    }
}
