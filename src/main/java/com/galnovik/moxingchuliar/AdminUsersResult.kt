/*
 * Runs a GET on the admin users endpoint and returns any thrown Throwable as a failure.
 */
package com.galnovik.moxingchuliar

import org.json.JSONObject

fun DashboardActivity.fetchAdminUsersResult(): Result<JSONObject> {
    return try {
        Result.success(adminUserRequest("/api/admin/users", "GET"))
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
