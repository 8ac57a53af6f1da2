/*
 * Sends an authenticated DELETE for one rectification, naming its model in the query string, and
 * reports the result as null on a 2xx status or as an error message otherwise. The network call
 * blocks, and invoke does not switch dispatcher itself.
 */
package com.galnovik.moxingchuliar

import android.content.Context

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Deletes a rectification of a model on the server.
 * Returns null on success, otherwise an error message.
 */
internal class DeleteRectificationRequest(
    private val rectificationId: String,
    private val modelId: String,
    private val activity: DashboardActivity
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? {
        return try {
            // Both ids are form-encoded, so a space becomes '+'.
            val encodedId = URLEncoder.encode(rectificationId, "UTF-8")
            val encodedModelId = URLEncoder.encode(modelId, "UTF-8")
            val conn = (URL("https://backend.example/api/rectifications/$encodedId?modelId=$encodedModelId")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "DELETE"
                setRequestProperty("Accept", "application/json")
                val token = activity.getSharedPreferences("moxing", Context.MODE_PRIVATE).getString("token", "") ?: ""
                setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 8000
                readTimeout = 8000
            }
            val status = conn.responseCode
            // Error responses carry their body on errorStream, which may be null, and a null
            // stream leaves the body empty.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (status in 200..299) {
                null
            } else {
                // Prefer the server's "error" field; fall back to a generic message
                val error = runCatching { JSONObject(body).optString("error") }.getOrNull()
                (error ?: "").ifBlank { "删除失败" }
            }
        } catch (e: Exception) {
            // Network failures and 8000 ms timeouts end up here as a message instead of a thrown
            // exception.
            e.message ?: "删除失败"
        }
    }
}
