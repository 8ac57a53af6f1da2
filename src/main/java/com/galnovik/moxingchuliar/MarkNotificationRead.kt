/*
 * Sends an empty POST with a bearer token to one notification's read endpoint. Every error, thrown
 * or from the server, is swallowed, so callers get no signal.
 */
package com.galnovik.moxingchuliar

import com.galnovik.moxingchuliar.DashboardActivity.NotificationInfo
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal fun markNotificationRead(info: NotificationInfo, token: String) {
    try {
        val readUrl = URL("https://service.example/api/notifications/${URLEncoder.encode(info.id, "UTF-8")}/read")
        val read = readUrl.openConnection() as HttpURLConnection
        read.requestMethod = "POST"
        read.setRequestProperty("Authorization", "Bearer $token")
        read.doOutput = true
        read.outputStream.use { }
        // Opening the response stream waits for the server's reply, and its body is dropped at
        // once; an error status makes this throw, which the catch ignores.
        read.inputStream.close()
    } catch (e: Throwable) {
        // Marking as read is best effort; failures are ignored.
    }
}
