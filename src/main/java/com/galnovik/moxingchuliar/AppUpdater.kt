/*
 * Runs the in-app update flow for the huawei channel. maybeCheck fetches a JSON release manifest
 * off the main thread, compares its versionCode with BuildConfig.VERSION_CODE and shows a dialog.
 * Accepting the dialog downloads the APK into the cache directory, checks its size and SHA-256,
 * then hands it to the system installer through a FileProvider URI. Two fields are shared: busy
 * blocks checks and second downloads while a download runs, and pendingApk holds a verified file
 * until install permission is granted.
 */
package com.galnovik.moxingchuliar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * 应用内自更新：检查 → 下载 → SHA256 校验 → 拉起安装页。
 */
object AppUpdater {

    private const val TAG = "AppUpdater"

    /**
     * fetchLatest appends a channel and a timestamp query to this base address.
     */
    private const val MANIFEST_URL = "https://updates.example/app-release/android.json"

    // 自动检查频率：6 小时。
    private const val AUTO_CHECK_INTERVAL_MS = 6L * 3600 * 1000

    /**
     * This preferences file and key hold the wall-clock time in ms of the last check attempt,
     * whether it succeeded or failed.
     */
    private const val PREFS = "app_updater"
    private const val PREF_LAST_CHECK = "last_check"

    /** 防并发：只允许同时一个检查 / 下载。 */
    private var busy = false

    /** 唯一的 pending 文件（用户拒绝 permission 后切回，自动拉起安装）。 */
    private var pendingApk: File? = null

    /**
     * 检查更新入口。
     *
     * [manual] = true 时绕过 6 小时节流。
     */
    fun maybeCheck(activity: Activity, manual: Boolean = false) {
        // Only downloadAndInstall sets busy, so no check starts while a download runs.
        if (busy) return
        if (activity.isFinishing) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!manual) {
            val last = prefs.getLong(PREF_LAST_CHECK, 0L)
            // Example: with the last check at 10:00, a call at 15:00 gives 5 h, below 6 h, so it
            // returns. A missing key reads as 0, which lets a first automatic check through.
            if (now - last < AUTO_CHECK_INTERVAL_MS) return
        }
        // 不管结果如何都更新节流时间。
        prefs.edit().putLong(PREF_LAST_CHECK, now).apply()
        (activity as? androidx.lifecycle.LifecycleOwner)?.lifecycleScope?.launch {
            val info = try {
                // The fetch runs on the IO dispatcher and the result comes back to
                // lifecycleScope's main dispatcher for the dialog and toasts.
                withContext(Dispatchers.IO) { fetchLatest() }
            } catch (e: Exception) {
                // Cancellation is rethrown so that the end of the activity's lifecycle stops the
                // coroutine rather than being reported as a failed check.
                if (e is CancellationException) throw e
                Log.w(TAG, "check failed: ${e.message}")
                // A failed check is no answer, so a manual check says so instead of "latest".
                if (manual) toast(activity, "检查更新失败：${e.message ?: "网络异常"}")
                return@launch
            }
            // 服务器版本号严格大于本机才提示
            if (info == null || info.versionCode <= BuildConfig.VERSION_CODE) {
                // A null result, meaning a manifest section or required field is missing, is
                // treated the same as no newer version. Only a manual check tells the user.
                if (manual) toast(activity, "已是最新版本")
                return@launch
            }
            showUpdateDialog(activity, info)
        }
    }

    /**
     * 用户从「安装未知应用」权限页切回时调用，继续安装待装的 APK。
     */
    fun installPendingIfAllowed(activity: Activity) {
        // A file is pending only when install() found install permission missing.
        val pending = pendingApk ?: return
        // While permission is still denied, the file stays pending so that a later call can retry.
        // install() clears it once permission is granted.
        if (!activity.packageManager.canRequestPackageInstalls()) return
        install(activity, pending)
    }

    // ─────────── 网络 ────────────────────────────────────────────────

    /** 拉 android.json + 解析出 channel=huawei 段；非 200 时抛 IOException，缺字段时返回 null。 */
    @Throws(IOException::class, JSONException::class)
    private fun fetchLatest(): ReleaseInfo? {
        val ts = System.currentTimeMillis()
        // The timestamp makes each request URL differ, so a cache keyed on the URL cannot return
        // an older manifest.
        val url = URL("$MANIFEST_URL?channel=huawei&t=$ts")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Timeouts are in ms: 10 s to connect and 15 s between reads.
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Any status other than 200 throws IOException, which maybeCheck reports as a failed
            // check.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            val raw = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(raw)
            // A missing channels or huawei object returns null, not an error.
            val channels = root.optJSONObject("channels") ?: return null
            val cfg = channels.optJSONObject("huawei") ?: return null

            val apkUrl = cfg.optString("apkUrl").trim()
            val versionCode = cfg.optInt("versionCode", 0)
            // optString gives an empty string and optInt gives 0 for a missing key, so a missing
            // apkUrl or versionCode also ends in null.
            if (apkUrl.isEmpty() || versionCode <= 0) return null

            // 选字段：versionName 缺字段就以 versionCode 兜底展示。
            val versionName = cfg.optString("versionName", versionCode.toString())
            // A value starting with http (which includes https) is kept as is. Any other value is
            // treated as a path and appended to the update host, so it needs a leading slash.
            val absoluteUrl = when {
                apkUrl.startsWith("http") -> apkUrl
                else -> "https://updates.example$apkUrl"
            }
            // The digest is lowercased to match sha256()'s lowercase hex. A missing size becomes
            // 0, which turns off the size check, and a missing mandatory flag is false.
            return ReleaseInfo(
                versionCode = versionCode,
                versionName = versionName,
                apkUrl = absoluteUrl,
                sha256 = cfg.optString("sha256").trim().lowercase(),
                size = cfg.optLong("size", 0L),
                notes = cfg.optString("notes").trim(),
                mandatory = cfg.optBoolean("mandatory", false),
            )
        } finally {
            // Runs after the early null returns and after a thrown exception too.
            conn.disconnect()
        }
    }

    // ─────────── UI ──────────────────────────────────────────────────

    private fun showUpdateDialog(activity: Activity, info: ReleaseInfo) {
        // The activity may have started finishing while the check ran.
        if (activity.isFinishing) return
        // Example: 5,242,880 bytes / 1024 / 1024 gives "5.0 MB". A size of 0 or less leaves the
        // size out of the message.
        val sizeMb = if (info.size > 0) "%.1f MB".format(Locale.CHINA, info.size / 1024.0 / 1024.0) else ""
        val msg = buildString {
            append("当前版本：v${BuildConfig.VERSION_NAME}\n")
            append("最新版本：v${info.versionName}")
            if (sizeMb.isNotEmpty()) append("（$sizeMb）")
            if (info.notes.isNotEmpty()) append("\n\n${info.notes}")
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle("发现新版本 v${info.versionName}")
            .setMessage(msg)
            .setPositiveButton("立即更新") { _, _ -> downloadAndInstall(activity, info) }
            .setCancelable(!info.mandatory)
        if (!info.mandatory) {
            builder.setNegativeButton("稍后", null)
        }
        builder.show()
    }

    private fun downloadAndInstall(activity: Activity, info: ReleaseInfo) {
        // Blocks a second tap from starting a parallel download. busy stays set until the
        // coroutine's finally block.
        if (busy) return
        // Without a LifecycleOwner there is no scope to run in, so the method returns before busy
        // is set.
        val owner = activity as? androidx.lifecycle.LifecycleOwner ?: return
        busy = true
        // Density converts dp to px; for example, 8 dp at density 3.0 is 24 px of padding.
        val density = activity.resources.displayMetrics.density
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
        }
        val percentageText = TextView(activity).apply {
            text = "正在下载…"
            textSize = 14f
            setPadding(0, (8 * density).toInt(), 0, 0)
        }
        val pad = (20 * density).toInt()
        val container = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(pad, (12 * density).toInt(), pad, 0)
            addView(progressBar, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(percentageText, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // This dialog cannot be dismissed by the user. It is closed before install or by
        // invokeOnCompletion on every other outcome.
        val progressDialog = AlertDialog.Builder(activity)
            .setTitle("下载更新 v${info.versionName}")
            .setView(container)
            .setCancelable(false)
            .show()

        owner.lifecycleScope.launch {
            try {
                // Called on the IO thread inside the download loop, so each update is posted to
                // the UI thread.
                val onProgress: (Long, Long) -> Unit = { downloaded, total ->
                    activity.runOnUiThread {
                        if (total > 0) {
                            // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 /
                            // 12,000,000 = 25. Multiplying before dividing keeps the Long math
                            // from truncating to 0, and coerceIn caps values when more bytes
                            // arrive than the stated length.
                            val pct = (downloaded * 100 / total).toInt().coerceIn(0, 100)
                            progressBar.progress = pct
                            val mbDl = downloaded / 1024.0 / 1024.0
                            val mbTot = total / 1024.0 / 1024.0
                            percentageText.text = "${"%.1f".format(Locale.CHINA, mbDl)} / ${"%.1f".format(Locale.CHINA, mbTot)} MB  ($pct%)"
                        } else {
                            // total is -1 when the server sends no length, so the bar becomes
                            // indeterminate and only the downloaded amount is shown.
                            progressBar.isIndeterminate = true
                            percentageText.text = "已下载 ${"%.1f".format(Locale.CHINA, downloaded / 1024.0 / 1024.0)} MB"
                        }
                    }
                }
                // 写到 cacheDir/updates/ 目录——不进公共存储，不需要任何权限。
                val file = withContext(Dispatchers.IO) {
                    val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                    // Naming the file by versionName means a new download of the same version
                    // replaces any earlier file.
                    val target = File(dir, "AetherFrame-${info.versionName}.apk")
                    if (target.exists()) target.delete()
                    val url = URL(info.apkUrl)
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = 10_000
                        readTimeout = 30_000  // 安装包较大，读超时放长一点
                        // HttpURLConnection follows redirects only within the same protocol.
                        instanceFollowRedirects = true
                    }
                    try {
                        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                            throw IOException("HTTP ${conn.responseCode}")
                        }
                        // This is -1 when the response has no Content-Length.
                        val total = conn.contentLengthLong
                        conn.inputStream.use { input ->
                            target.outputStream().use { output ->
                                val buf = ByteArray(64 * 1024)
                                var downloaded = 0L
                                var lastTickMs = 0L
                                while (true) {
                                    val read = input.read(buf)
                                    if (read < 0) break
                                    output.write(buf, 0, read)
                                    downloaded += read
                                    // 节流：约每 200ms tick 一次，避免 UI 反复刷新。
                                    val now = System.currentTimeMillis()
                                    // When total is known, downloaded == total forces a final tick
                                    // so the bar reaches 100% even if the last chunk came within
                                    // 200 ms.
                                    if (now - lastTickMs > 200 || downloaded == total) {
                                        onProgress(downloaded, total)
                                        lastTickMs = now
                                    }
                                }
                            }
                        }
                        // 安全兜底：体积错的下载直接抛异常
                        if (info.size > 0 && target.length() != info.size) {
                            // The exception reaches the outer catch and is shown as 下载失败.
                            throw IOException("size mismatch: got ${target.length()} expect ${info.size}")
                        }
                        target
                    } finally {
                        conn.disconnect()
                    }
                }
                // SHA256 校验：清单缺少摘要或摘要不符时都放弃安装
                val actual = if (info.sha256.isEmpty()) "" else withContext(Dispatchers.IO) { sha256(file) }
                if (actual.isEmpty() || !actual.equals(info.sha256, ignoreCase = true)) {
                    toast(activity, "校验失败：安装包可能被篡改，已放弃安装")
                    // The rejected file is removed so it cannot be installed later. This return
                    // leaves the progress dialog to invokeOnCompletion.
                    file.delete()
                    return@launch
                }
                // The dialog is closed before the installer or the permission dialog opens.
                progressDialog.dismiss()
                install(activity, file)
            } catch (e: Throwable) {
                // Cancellation is rethrown so the end of the lifecycle is not shown as a download
                // failure. busy is still cleared in finally.
                if (e is CancellationException) throw e
                Log.w(TAG, "download failed: ${e.message}")
                toast(activity, "下载失败：${e.message ?: "网络异常"}")
            } finally {
                // Clears busy on success, failure, early return and cancellation, so a later check
                // or download can start.
                busy = false
            }
        }.invokeOnCompletion {
            // 结束后确保进度框已关闭
            runCatching { progressDialog.takeIf { it.isShowing }?.dismiss() }
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256(file: File): String {
        // Streams the file through SHA-256 in chunks rather than loading the whole APK into
        // memory.
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // %02x prints each signed byte as two lowercase hex digits (for example, -1 becomes ff),
        // giving 64 characters for 32 bytes.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // ─────────── 安装 ────────────────────────────────────────────────

    private fun install(activity: Activity, apk: File) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // 没有安装权限：先让用户去开
            pendingApk = apk
            AlertDialog.Builder(activity)
                .setTitle("需要安装权限")
                .setMessage("请在「安装未知应用」里允许本应用安装更新包，返回后会继续安装。")
                .setPositiveButton("去设置") { _, _ ->
                    runCatching {
                        activity.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                        )
                    }.onFailure { toast(activity, "无法打开安装权限设置") }
                }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        // Cleared so that a later installPendingIfAllowed call does not start the installer again.
        pendingApk = null
        runCatching {
            // getUriForFile throws if no FileProvider with this authority covers the cache file;
            // runCatching turns that into the toast below.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apk,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, which it could not read
                // as a plain file path.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
        }.onFailure {
            Log.w(TAG, "install intent failed: ${it.message}")
            toast(activity, "无法启动安装程序")
        }
    }

    // ─────────── 辅助 ────────────────────────────────────────────────

    private data class ReleaseInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val sha256: String,
        val size: Long,
        val notes: String,
        val mandatory: Boolean,
    )

    private fun toast(activity: Activity, text: String) {
        /**
         * Posts to the UI thread so toast can be called from IO callbacks; nothing is shown once
         * the activity is finishing.
         */
        activity.runOnUiThread {
            if (!activity.isFinishing) Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }
    }
}
