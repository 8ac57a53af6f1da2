/*
 * Exposes this object to page scripts under BRIDGE_NAME so the page can forward console logs,
 * register and delete AR QR markers, share or save QR images, trigger native UI actions, query AR
 * state and ask for speech. Most entry points take a JSON string, read fields with defaults, catch
 * any exception and log it, then hand off to the constructor callbacks or QRMarkerRegistry.
 * JavascriptInterface methods run on a WebView background thread, so speakText and stopSpeaking
 * change speech state only inside webView.post blocks. shutdown() removes the interface and
 * releases the engine, and its flag makes later queued speech requests return early.
 */
package com.galnovik.moxingchuliar

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * onNavigateBack and onOpenMedia are posted to the WebView's thread. The other callbacks run
 * directly on whatever thread the JavaScript call arrives on.
 */
class WebViewBridge(
    private val context: Context,
    private val webView: WebView,
    private val onToggleAR: () -> Unit,
    private val onQRMarkerUpdate: () -> Unit,
    private val onCaptureRectification: () -> Unit = {},
    private val onCaptureARFrame: () -> Unit = {},
    private val onNavigateBack: () -> Unit = {},
    private val onViewerModelReady: () -> Unit = {},
    private val onARTap: (Float, Float) -> Unit = { _, _ -> },
    private val onOpenMedia: (String) -> Unit = {}
) {
    private val gson = Gson()
    private var textToSpeech: TextToSpeech? = null
    // Becomes true only after the engine's init callback reports SUCCESS. shutdown resets it.
    @Volatile private var textToSpeechReady = false
    // Set by shutdown and never cleared, so this bridge instance cannot speak again after it.
    private var speechShutDown = false
    // Holds only the newest request. A second speakText call before the engine is ready replaces
    // the first text instead of queuing it.
    private var pendingSpeechText: String? = null

    init {
        webView.addJavascriptInterface(this, BRIDGE_NAME)
    }

    // --- nativeLog: diagnostic console forwarding ---
    @JavascriptInterface
    fun nativeLog(message: String) {
        try {
            // A message that is not a JSON object falls into the catch and is logged raw at debug
            // level.
            val json = JSONObject(message)
            val level = json.optString("level", "log")
            // If the object has no message field, the whole raw payload is logged.
            val msg = json.optString("message", message)
            when (level) {
                "error" -> Log.e(TAG, msg)
                "warn" -> Log.w(TAG, msg)
                else -> Log.d(TAG, msg)
            }
        } catch (e: Exception) {
            Log.d(TAG, message)
        }
    }

    // --- qrMarker: register QR marker for AR ---
    @JavascriptInterface
    fun qrMarker(payload: String) {
        try {
            val json = JSONObject(payload)
            val id = json.optString("id", "")
            val dataURL = json.optString("dataURL", "")
            val physicalSizeMeters = json.optDouble("physicalSizeMeters", 0.1)

            Log.d(TAG, "QR marker registered: $id")

            // Decode dataURL to Bitmap
            val imageData = bytesFromDataURL(dataURL) ?: return
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, bounds)
            // Halve the decode size while the longer side stays at least 1200 px
            var sampleSize = 1
            // For a 5000 px longer side: 5000/2=2500 and 5000/4=1250 both pass, 5000/8=625 stops,
            // so sampleSize is 4. If the bounds decode fails, outWidth is -1 and the loop never
            // runs.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 1200) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options) ?: return

            // Extract localMatrix from JSON payload
            val markerPayload = json.optJSONObject("payload")
            // Without a payload object nothing is registered, but onQRMarkerUpdate below still
            // fires.
            if (markerPayload != null) {
                // A top-level localMatrixArray takes precedence over the payload's "l" array.
                val localMatrixArray = json.optJSONArray("localMatrixArray")
                    ?: markerPayload.optJSONArray("l")
                val offsetArray = markerPayload.optJSONArray("o")
                val scale = markerPayload.optDouble("sc", 1.0)

                val localMatrix = if (localMatrixArray != null) {
                    jsonArrayToFloatArray(localMatrixArray)
                } else {
                    // A missing matrix yields sixteen zeros, not an identity matrix.
                    FloatArray(16)
                }

                val offset = FloatArray(3)
                if (offsetArray != null) {
                    offset[0] = offsetArray.optDouble(0, 0.0).toFloat()
                    offset[1] = offsetArray.optDouble(1, 0.0).toFloat()
                    offset[2] = offsetArray.optDouble(2, 0.0).toFloat()
                }

                val metadata = QRMarkerMetadata(
                    id = id,
                    image = bitmap,
                    physicalWidthMeters = physicalSizeMeters.toFloat(),
                    localMatrix = localMatrix,
                    modelAROffset = offset,
                    modelScale = scale.toFloat()
                )
                // The entry is keyed by id, which defaults to an empty string when the field is
                // absent.
                QRMarkerRegistry.register(id, metadata)
            }

            onQRMarkerUpdate()
        } catch (e: Exception) {
            Log.e(TAG, "qrMarker parse error: ${e.message}")
        }
    }

    // --- qrDownload: share QR code image through a chooser ---
    @JavascriptInterface
    fun qrDownload(payload: String) {
        try {
            val json = JSONObject(payload)
            val dataURL = json.optString("dataURL", "")
            // Replacing slashes keeps the name as a single path segment inside cacheDir.
            val filename = json.optString("filename", "moxingchuli-qr.png").replace("/", "-")

            val bytes = bytesFromDataURL(dataURL) ?: return

            val file = File(context.cacheDir, filename)
            // Overwrites any earlier cached file with the same name.
            FileOutputStream(file).use { it.write(bytes) }

            // getUriForFile throws if no provider with this authority covers the file, and the
            // exception lands in the catch.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the app chosen in the chooser read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "保存二维码"))
        } catch (e: Exception) {
            Log.e(TAG, "qrDownload error: ${e.message}")
        }
    }

    // Saves the QR image to the shared Pictures folder. On Q and later it goes through MediaStore;
    // on older releases it writes directly to the public directory. Success and failure are each
    // reported with a toast.
    @JavascriptInterface
    fun qrSaveToGallery(payload: String) {
        try {
            val json = JSONObject(payload)
            val dataURL = json.optString("dataURL", "")
            val filename = json.optString("filename", "moxingchuli-qr.png").replace("/", "-")
            // Empty or undecodable data returns silently, with no toast.
            val bytes = bytesFromDataURL(dataURL)?.takeIf { it.isNotEmpty() } ?: return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/模型投射")
                    // The pending flag keeps the item hidden from other apps until the bytes are
                    // written and the update below clears it.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                // If the insert fails, the method returns without a toast.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
                resolver.openOutputStream(uri)?.use { it.write(bytes) }
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } else {
                // This direct write needs storage permission. A failure throws into the catch,
                // which shows the failure toast.
                val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val appDir = File(picturesDir, "模型投射").apply { mkdirs() }
                val file = File(appDir, filename)
                FileOutputStream(file).use { it.write(bytes) }
            }

            Toast.makeText(context, "二维码已保存到图库", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "qrSaveToGallery error: ${e.message}")
            Toast.makeText(context, "二维码保存失败", Toast.LENGTH_SHORT).show()
        }
    }

    // --- qrDelete: delete QR marker from AR registry ---
    @JavascriptInterface
    fun qrDelete(payload: String) {
        try {
            val json = JSONObject(payload)
            val id = json.optString("id", "")
            // Both the unregister and the callback run even when id is missing and defaults to
            // empty.
            QRMarkerRegistry.unregister(id)
            Log.d(TAG, "QR marker deleted: $id")
            onQRMarkerUpdate()
        } catch (e: Exception) {
            Log.e(TAG, "qrDelete error: ${e.message}")
        }
    }

    // --- nativeUI: button actions from the WebView UI ---
    @JavascriptInterface
    fun nativeUI(payload: String) {
        Log.d(TAG, "nativeUI payload=$payload")
        try {
            val json = JSONObject(payload)

            // navigateBack short-circuits, so any other flags in the same payload are ignored.
            if (json.optBoolean("navigateBack", false)) {
                webView.post { onNavigateBack() }
                return
            }

            // The remaining flags are independent. One payload can fire several callbacks, in this
            // order.
            if (json.optBoolean("toggleAR", false)) {
                onToggleAR()
            }

            if (json.optBoolean("captureRectification", false)) {
                onCaptureRectification()
            }

            if (json.optBoolean("captureARFrame", false)) {
                onCaptureARFrame()
            }
            if (json.optBoolean("viewerModelReady", false)) {
                onViewerModelReady()
            }
        } catch (e: Exception) {
            Log.e(TAG, "nativeUI error: ${e.message}")
        }
    }

    @JavascriptInterface
    fun openMedia(url: String) {
        // Only trimmed http or https URLs, matched case-insensitively, are forwarded. Anything
        // else is logged and dropped.
        val target = url.trim()
        if (!target.startsWith("http://", ignoreCase = true) &&
            !target.startsWith("https://", ignoreCase = true)) {
            Log.w(TAG, "openMedia rejected non-http url: $target")
            return
        }
        webView.post { onOpenMedia(target) }
    }

    // --- arTap: forward AR tap coordinates from the WebView ---
    @JavascriptInterface
    fun arTap(payload: String) {
        try {
            val json = JSONObject(payload)
            // Missing coordinates default to -1 and are dropped below. Zero is accepted.
            val x = json.optDouble("x", -1.0).toFloat()
            val y = json.optDouble("y", -1.0).toFloat()
            if (x < 0f || y < 0f) return
            onARTap(x, y)
        } catch (e: Exception) {
            Log.e(TAG, "arTap error: ${e.message}")
        }
    }

    // --- getARState: query AR mode and device info ---
    @JavascriptInterface
    fun getARState(): String {
        // Gson turns this map into a small JSON object, for example
        // {"arMode":false,"deviceId":"…"}.
        val state = mapOf(
            "arMode" to ARModeActivity.isActive,
            "deviceId" to Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        )
        return gson.toJson(state)
    }

    // Speaks text, creating the engine lazily on the first request. While the engine initializes,
    // only the latest text is kept and spoken once init succeeds. A failed init discards the
    // engine and the text.
    @JavascriptInterface
    fun speakText(text: String) {
        val speechText = text.trim()
        // Blank text is ignored without touching the engine.
        if (speechText.isEmpty()) return

        webView.post {
            // A request posted just before shutdown() must not create an engine after it.
            if (speechShutDown) return@post
            pendingSpeechText = speechText
            val engine = textToSpeech
            when {
                engine != null && textToSpeechReady -> speakPendingText()
                engine != null -> Unit // Engine is already initializing.
                else -> {
                    // The init listener re-posts to the WebView thread so readiness and pending
                    // text are changed on the same thread as the requests.
                    textToSpeech = TextToSpeech(context) { status ->
                        webView.post {
                            textToSpeechReady = status == TextToSpeech.SUCCESS
                            if (!textToSpeechReady) {
                                Log.e(TAG, "TextToSpeech initialization failed: $status")
                                pendingSpeechText = null
                                // The failed engine is dropped so that the next request starts a
                                // new one.
                                textToSpeech?.shutdown(); textToSpeech = null
                                return@post
                            }
                            // Whatever text is pending at this moment is spoken. That may be newer
                            // than the request that created the engine, or nothing if stopSpeaking
                            // cleared it.
                            textToSpeech?.let { configureChineseSpeechVoice(it) }
                            speakPendingText()
                        }
                    }
                }
            }
        }
    }

    @JavascriptInterface
    fun stopSpeaking() {
        webView.post {
            // Clearing the pending text also stops an engine that is still initializing from
            // speaking once it becomes ready.
            pendingSpeechText = null
            textToSpeech?.stop()
        }
    }

    // Runs directly rather than posted. It detaches the bridge from the page and frees the engine,
    // and speakText posts queued earlier then return early.
    fun shutdown() {
        webView.removeJavascriptInterface(BRIDGE_NAME)
        speechShutDown = true
        pendingSpeechText = null
        textToSpeechReady = false
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
    }

    private fun speakPendingText() {
        // The text is taken and cleared before speaking, so each request is spoken at most once.
        val speechText = pendingSpeechText ?: return
        pendingSpeechText = null
        // QUEUE_FLUSH cuts off any utterance still playing. All utterances share one id.
        textToSpeech?.speak(
            speechText,
            TextToSpeech.QUEUE_FLUSH,
            null,
            "bim-agent-reply"
        )
    }

    // Picks the best Chinese voice by score. Quality constants step by 100, so quality*100 moves
    // in steps of 10000. That outweighs the largest boost total of 90 and any latency value, so
    // quality always decides first. Example: high quality 400, mainland, female hint, offline,
    // latency 200 gives 40000+30+40+20-200=39890.
    private fun configureChineseSpeechVoice(engine: TextToSpeech) {
        engine.language = Locale.SIMPLIFIED_CHINESE
        val femaleVoiceHints = listOf("xiaoxiao", "xiaoyi", "female", "tingting", "mandarin")
        val voice = engine.voices
            ?.filter { it.locale?.language == Locale.CHINESE.language }
            ?.maxByOrNull { voice ->
                val name = voice.name.lowercase(Locale.ROOT)
                val femaleHint = femaleVoiceHints.any(name::contains)
                val mainlandHint = voice.locale?.country == Locale.CHINA.country
                val offlineBoost = if (voice.isNetworkConnectionRequired) 0 else 20
                val femaleBoost = if (femaleHint) 40 else 0
                val mandarinBoost = if (mainlandHint) 30 else 0
                voice.quality * 100 + mandarinBoost + femaleBoost + offlineBoost - voice.latency
            }
        // If voices is null or no Chinese voice exists, the engine keeps only the language set
        // above.
        voice?.let(engine::setVoice)
        engine.setSpeechRate(0.92f)
        engine.setPitch(1.03f)
    }

    // --- Helpers ---

    private fun bytesFromDataURL(dataURL: String): ByteArray? {
        return try {
            // Everything up to the first comma, the data-URL header, is dropped without checking
            // its media type. A string with no comma is decoded whole.
            val commaIndex = dataURL.indexOf(",")
            val base64 = if (commaIndex >= 0) dataURL.substring(commaIndex + 1) else dataURL
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: Exception) {
            // Invalid base64 yields null, and every caller then returns early.
            null
        }
    }

    private fun jsonArrayToFloatArray(array: JSONArray): FloatArray {
        // The result is always 16 floats. Shorter arrays are zero-padded, extra entries are
        // ignored and non-numeric entries become 0.
        val result = FloatArray(16)
        for (i in 0 until minOf(array.length(), 16)) {
            result[i] = array.optDouble(i, 0.0).toFloat()
        }
        return result
    }

    companion object {
        /**
         * The global name page scripts use to reach this object, e.g.
         * window.androidBridge.qrMarker(json).
         */
        const val BRIDGE_NAME = "androidBridge"
        private const val TAG = "WebViewBridge"
    }
}
