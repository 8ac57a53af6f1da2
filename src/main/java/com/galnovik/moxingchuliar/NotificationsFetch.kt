/*
 * Fetches notifications by GET with a bearer token and 8-second connect and read timeouts, parses
 * the body with Gson, and returns an empty list when items is null or null when any step throws.
 */
package com.galnovik.moxingchuliar

import java.net.HttpURLConnection
import java.net.URL

suspend fun DashboardActivity.fetchNotificationsFromServer(token: String): List<DashboardActivity.NotificationInfo>? = runCatching {
    val conn = URL("https://api.service.example/api/notifications").openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.connectTimeout = 8000
    conn.readTimeout = 8000
    conn.inputStream.bufferedReader().use { reader ->
        gson.fromJson(reader, DashboardActivity.NotificationEnvelope::class.java).items ?: emptyList()
    }
}.getOrNull()
