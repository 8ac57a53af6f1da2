/*
 * Runs an AR viewer in which a GLSurfaceView draws the ARCore camera feed and a transparent
 * WebView above it renders the model page, with native code streaming camera and anchor matrices
 * to that page as JavaScript calls. On the GL thread each frame updates the session, draws the
 * background, checks augmented-image tracking to place a model anchor, and sends throttled frame
 * payloads that are coalesced so only the newest waits behind one in-flight evaluation. Marker
 * images come from QRMarkerRegistry. When the page reports its model is ready or markers change,
 * an image database is built on a worker thread and swapped into the session under frameGate, the
 * lock each drawn frame also takes. Page-requested captures are read back from the GL framebuffer
 * on the next frame, JPEG-encoded on a single-thread executor and returned as data URLs. Exit
 * first asks the page to flush captures, with a timeout that finishes anyway.
 */
package com.galnovik.moxingchuliar

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.AugmentedImage
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.IntBuffer
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.sqrt

import org.json.JSONObject

/**
 * JavaScript must stay enabled because every native-to-page message below is an evaluateJavascript
 * call or goes through the bridge.
 */
@SuppressLint("SetJavaScriptEnabled")
class ARModeActivity : Activity() {


    companion object {
        private const val TAG = "ARModeActivity"
        /**
         * Minimum gap per marker between two re-anchorings triggered by that marker re-entering
         * full tracking: 250_000_000 ns is 0.25 s.
         */
        private const val QR_RELOCALIZATION_INTERVAL_NANOS = 250_000_000L
        /**
         * Only AR_FRAME captures are downscaled to this longer side; rectification captures keep
         * the full view size.
         */
        private const val AR_CAPTURE_MAX_LONG_EDGE = 1280

        /**
         * Set true in onCreate and false in onDestroy; it lives in the companion object so other
         * classes can read it without an instance.
         */
        var isActive = false
    }
    // ═══ UI ═══
    private lateinit var glSurfaceView: GLSurfaceView
    /**
     * Nullable because onDestroy destroys it and posted callbacks may still run afterwards; each
     * use goes through a null check.
     */
    private var webView: WebView? = null
    private var container: FrameLayout? = null
    /**
     * Shown whenever the camera's tracking state is not TRACKING, and hidden again once tracking
     * returns.
     */
    private var pausedHint: TextView? = null

    // ═══ ARCore ═══
    private var arSession: Session? = null
    /**
     * Becomes true after the first requestInstall returns INSTALL_REQUESTED; a second
     * INSTALL_REQUESTED then finishes the activity, and onResume retries initARCore while this is
     * set and no session exists.
     */
    private var arInstallRequested = false
    /**
     * Receives the session on the GL thread, either in onSurfaceCreated or through the event
     * queued by initARCore, whichever comes later.
     */
    private var arBackgroundRenderer = ARCoreBackgroundRenderer()
    /**
     * Written on the GL thread in onSurfaceChanged; updateSessionDisplayGeometry passes them to
     * ARCore only once both sizes are above zero.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    private var displayRotation = 0

    // ═══ State ═══
    private val frameGate = ReentrantLock()
    /**
     * Set in onPageFinished; onARFrame sends nothing until it is true.
     */
    @Volatile
    private var pageLoaded = false
    /**
     * True while one updateARFrame evaluation has not yet called back, so at most one frame is
     * being evaluated at a time.
     */
    @Volatile
    private var arFrameEvaluationInFlight = false
    /**
     * Newest frame JSON not yet handed to the page; each new frame overwrites it, so older
     * undelivered frames are dropped.
     */
    @Volatile
    private var latestARFramePayload: String? = null
    /**
     * Last frame JSON built, kept so an AR_FRAME capture can send pose data from the same frame
     * along with its image.
     */
    @Volatile
    private var lastARFramePayloadForCapture: String? = null
    /**
     * Set from bridge callbacks and consumed by the next drawn frame on the GL thread; a second
     * request made before that frame replaces the first.
     */
    @Volatile
    private var pendingCapture: CaptureKind? = null
    /**
     * Readback storage reused across captures and reallocated only when the view's pixel count
     * changes.
     */
    private var capturePixels: IntArray? = null
    private var captureBuffer: IntBuffer? = null
    /**
     * Marks that an exit flush has begun, so a second exit request finishes at once instead of
     * waiting again.
     */
    private var exitFlushStarted = false
    /**
     * The image database is not configured until the page reports its model is ready; every page
     * reload resets this.
     */
    private var viewerModelReady = false
    /**
     * Starts true so the hint stays hidden until a frame first reports a tracking state other than
     * TRACKING.
     */
    @Volatile
    private var lastCameraTracking = true
    /**
     * True only between a successful Session.resume and the next pause; onDrawFrame skips session
     * updates while it is false.
     */
    @Volatile
    private var sessionResumed = false
    /**
     * Lets an initARCore that finishes late (after a retry) resume its new session when the
     * activity is already in the foreground.
     */
    private var activityResumed = false
    /**
     * Web audio request waiting for the runtime permission result; only one is kept, and an older
     * one is denied when a new one arrives.
     */
    private var pendingAudioWebRequest: PermissionRequest? = null
    /**
     * Counts transient availability checks; past 10 retries the activity gives up.
     */
    private var availabilityRetries = 0

    /**
     * RECTIFICATION is returned full size to setRectificationCapture; AR_FRAME is downscaled and
     * sent with the matching frame payload to setARCaptureFrame.
     */
    private enum class CaptureKind {
        RECTIFICATION,
        AR_FRAME
    }

    // ═══ Image tracking ═══
    private var activeQRImage: AugmentedImage? = null
    /**
     * Image and metadata of the marker the model is locked to, used by liveQRCodeModelPose to
     * follow the marker live; cleared on pause and on page reload.
     */
    private var activeQRMarkerMetadata: QRMarkerMetadata? = null
    /**
     * Fallback used when a frame's view matrix fails hasUsableViewMatrix.
     */
    private var lastGoodViewMatrix: FloatArray? = null
    /**
     * Only one anchor exists at a time; setModelAnchor detaches the previous anchor before
     * creating the next.
     */
    private var modelAnchor: Anchor? = null
    @Volatile
    private var modelAnchorPose: Pose? = null
    /**
     * Once a marker places the model, detections of other markers are ignored until the page
     * reloads and clears this.
     */
    @Volatile
    private var lockedQRCodeMarkerId: String? = null
    /**
     * Keeps only one database build running; a call made during a build returns at once.
     */
    @Volatile
    private var databaseBuildInProgress = false
    /**
     * Signature of the marker set in the installed database, compared in
     * applyAugmentedImagesConfiguration to skip rebuilding an unchanged set.
     */
    @Volatile
    private var appliedMarkerSignature: String? = null
    /**
     * Maps database index to marker id, used when an AugmentedImage reports an empty name.
     */
    @Volatile
    private var databaseIndexToMarkerId: Map<Int, String> = emptyMap()
    /**
     * Picks which JSON key carries the anchor pose in frame payloads; it becomes true once any
     * marker has placed the model.
     */
    private var qrBasedAnchor = false

    // Read and changed on the GL thread, and cleared on the main thread when the page reloads.
    private val lastQRCodeRelocalizationTimes = ConcurrentHashMap<String, Long>()
    /**
     * Markers now in full tracking; add() returns true only when a marker enters, so re-anchoring
     * happens once for each reacquisition.
     */
    private val currentlyTrackedQRCodeMarkerIds = ConcurrentHashMap.newKeySet<String>()

    private var bridge: WebViewBridge? = null
    private var assetLoader: WebViewAssetLoader? = null
    /**
     * Overridden by the "apiBase" intent extra when present.
     */
    private var apiBase = "https://api.example"
    private var authToken = ""
    /**
     * Script from the intent, injected at document start by installBootstrapScript; blank means
     * none.
     */
    private var bootstrapScript: String = ""
    /**
     * One shared instance so removeCallbacks can cancel a pending debounced apply.
     */
    private val configureAugmentedImagesRunnable = Runnable { applyAugmentedImagesConfiguration() }

    /**
     * Main-thread handler used for JavaScript calls, debouncing, init retries and exit timers.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Time in nanoseconds of the last frame sent to the page, used to throttle frames.
     */
    private var lastFrameTime = 0L
    private var frameCount = 0
    /**
     * A single thread encodes captures one at a time, in the order they were requested.
     */
    private val captureExecutor = Executors.newSingleThreadExecutor()

    // ═══ Lifecycle ═══

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait only, so the display rotation passed to ARCore does not change through
        // rotation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Extras from the launching intent; missing ones keep the default or become empty.
        apiBase = intent.getStringExtra("apiBase") ?: apiBase
        authToken = intent.getStringExtra("token") ?: ""
        bootstrapScript = intent.getStringExtra("bootstrapScript") ?: ""
        isActive = true

        container = FrameLayout(this).apply { layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT) }

        glSurfaceView = GLSurfaceView(this).apply {
            setEGLContextClientVersion(2)
            // Keeps the EGL context across onPause, so the background renderer's GL objects
            // survive a pause.
            preserveEGLContextOnPause = true
            setRenderer(object : GLSurfaceView.Renderer {
                override fun onSurfaceCreated(gl: GL10?, c: EGLConfig?) {
                    arBackgroundRenderer.onSurfaceCreated()
                    // The session may already exist when the surface is created; otherwise
                    // initARCore's queued event supplies it later.
                    arSession?.let { arBackgroundRenderer.setSession(it) }
                }
                // ARCore needs the current rotation and size to produce a projection and camera
                // image that match the view.
                override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) { viewWidth = w; viewHeight = h; displayRotation = windowManager.defaultDisplay.rotation; updateSessionDisplayGeometry(); GLES20.glViewport(0, 0, w, h) }
                override fun onDrawFrame(gl: GL10?) {
                    // Frames are skipped entirely while there is no session or it is paused.
                    val s = arSession ?: return
                    if (!sessionResumed) return
                    // tryLock instead of lock lets the GL thread skip a frame rather than block
                    // while installImageDatabase or onPause hold the lock around pausing the
                    // session.
                    if (!frameGate.tryLock()) return
                    try {
                        // With LATEST_CAMERA_IMAGE this returns without waiting for a new camera
                        // image.
                        val frame = s.update()
                        arBackgroundRenderer.onDrawFrame(frame)
                        // Read once so the same kind drives both forced sending and the capture;
                        // an AR_FRAME request bypasses the throttle so the saved payload belongs
                        // to the captured frame.
                        val captureKind = pendingCapture
                        onARFrame(frame, forceSend = captureKind == CaptureKind.AR_FRAME)
                        if (captureKind != null) {
                            // Cleared before capturing so a capture failure cannot make the
                            // request repeat on every frame.
                            pendingCapture = null
                            // Runs right after the background draw in this GL context, so
                            // glReadPixels sees this frame's camera image; the WebView is a
                            // separate view and does not appear in it.
                            captureDisplayedCameraFrame(captureKind)
                        }
                    } catch (e: Exception) {
                        // Any failure skips only this frame; the finally block always releases the
                        // lock.
                        Log.e(TAG, "AR frame error: ${e.javaClass.simpleName}: ${e.message}", e)
                    } finally { frameGate.unlock() }
                }
            })
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }
        container!!.addView(glSurfaceView)

        webView = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true; domStorageEnabled = true
                allowFileAccess = false; allowContentAccess = false
                @Suppress("DEPRECATION") allowFileAccessFromFileURLs = false
                @Suppress("DEPRECATION") allowUniversalAccessFromFileURLs = false
                mediaPlaybackRequiresUserGesture = false; mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                setSupportZoom(false); builtInZoomControls = false
            }
            isVerticalScrollBarEnabled = false; isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // Transparent background lets the camera surface underneath show through the page.
            isFocusable = true; isFocusableInTouchMode = true; setBackgroundColor(0) // transparent
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            webViewClient = object : WebViewClient() {
                // Only navigation to the local asset host stays in the WebView; returning true for
                // any other URL cancels it without opening it anywhere else.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url ?: return false
                    if (url.host == "appassets.androidplatform.net") return false
                    Log.w(TAG, "Blocked external AR WebView navigation: $url")
                    return true
                }

                // Local asset URLs are served by assetLoader; a null response lets the WebView
                // load the request normally.
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? = request?.url?.let { assetLoader?.shouldInterceptRequest(it) }
                // Each page load starts a new viewer, so marker locks, tracked sets, anchors and
                // the marker registry are reset, and the model counts as not ready until the new
                // page reports it.
                override fun onPageFinished(view: WebView?, url: String?) {
                    pageLoaded = true
                    viewerModelReady = false
                    lockedQRCodeMarkerId = null
                    lastQRCodeRelocalizationTimes.clear()
                    currentlyTrackedQRCodeMarkerIds.clear()
                    activeQRImage = null
                    activeQRMarkerMetadata = null
                    lastGoodViewMatrix = null
                    qrBasedAnchor = false
                    modelAnchor?.detach(); modelAnchor = null
                    modelAnchorPose = null
                    QRMarkerRegistry.clear()
                    // Optional chaining keeps these calls harmless if the page lacks the
                    // functions.
                    evaluateJavascript("""
                        document.body.classList.add('ar-mode');
                        window.viewerBridge?.setARMode(true);
                        window.updateViewerViewportVars?.();
                    """.trimIndent(), null)
                }
            }
            webChromeClient = object : WebChromeClient() {
                // Grants only audio capture, only to the local viewer origin; each other request
                // is denied. Work is moved to the UI thread for grant, deny and
                // requestPermissions.
                override fun onPermissionRequest(request: PermissionRequest) {
                    runOnUiThread {
                        val isLocalViewer =
                            request.origin.host == "appassets.androidplatform.net"
                        if (isLocalViewer &&
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources
                        ) {
                            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                            } else {
                                // Denies a request still waiting from before so it is not left
                                // unanswered.
                                pendingAudioWebRequest?.deny()
                                pendingAudioWebRequest = request
                                // Request code 4102 is matched in onRequestPermissionsResult.
                                requestPermissions(
                                    arrayOf(android.Manifest.permission.RECORD_AUDIO),
                                    4102
                                )
                            }
                            return@runOnUiThread
                        }
                        request.deny()
                    }
                }

                // Page console output goes to logcat; returning true marks the message as handled.
                override fun onConsoleMessage(
                    consoleMessage: ConsoleMessage
                ): Boolean {
                    Log.d(
                        TAG,
                        "Web console ${consoleMessage.messageLevel()} " +
                            "${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} " +
                            consoleMessage.message()
                    )
                    return true
                }
            }
        }
        // Page callbacks: marker updates reconfigure images only once the model is ready,
        // model-ready triggers the first configuration, and both back-navigation and AR toggle
        // exit through the capture flush.
        bridge = WebViewBridge(
            this,
            webView!!,
            onNavigateBack = { exitWithCaptureFlush() },
            onQRMarkerUpdate = { runOnUiThread { if (viewerModelReady) configureAugmentedImages() } },
            onCaptureRectification = { captureRectificationScreen() },
            onCaptureARFrame = { captureARFrame() },
            onToggleAR = { exitWithCaptureFlush() },
            onViewerModelReady = { runOnUiThread { viewerModelReady = true; configureAugmentedImages() } }
        )
        // Installed before loadViewerHTML so the script already applies to the first page.
        installBootstrapScript(webView!!)
        container!!.addView(webView!!, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // 暫停提示 — TextView 不消耗觸控事件
        pausedHint = TextView(this).apply {
            text = "缓慢移动手机，启动 AR 追踪"
            setTextColor(Color.WHITE)
            textSize = 16f
            setBackgroundColor(0x99000000.toInt())  // 半透明黑底
            gravity = Gravity.CENTER
            // 16 dp converted to pixels; vertical padding is half of it.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
            visibility = View.GONE
            isClickable = false
            isFocusable = false
        }
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        // Raw pixels, not scaled by density.
        lp.topMargin = 80
        container!!.addView(pausedHint!!, lp)

        setContentView(container!!)
        // The page starts loading before ARCore init, which may finish the activity when ARCore is
        // unavailable.
        loadViewerHTML()
        initARCore()
    }

    /**
     * Takes and clears the pending request before answering it, so it is answered once; an empty
     * result array (a cancelled dialog) counts as denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 4102) return
        val pendingRequest = pendingAudioWebRequest
        pendingAudioWebRequest = null
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            pendingRequest?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        } else {
            pendingRequest?.deny()
        }
    }

    /**
     * Only records the request; the GL thread performs the capture on its next frame.
     */
    private fun captureRectificationScreen() {
        pendingCapture = CaptureKind.RECTIFICATION
    }

    private fun captureARFrame() {
        pendingCapture = CaptureKind.AR_FRAME
    }

    /**
     * Must run on the GL thread with the context current, which onDrawFrame provides.
     */
    @SuppressLint("WrongThread")
    private fun captureDisplayedCameraFrame(kind: CaptureKind) {
        try {
            // With no surface size nothing can be read; only AR_FRAME requests get a failure
            // callback, and a rectification request is dropped.
            if (viewWidth <= 0 || viewHeight <= 0) {
                if (kind == CaptureKind.AR_FRAME) notifyARCaptureFailed()
                return
            }

            val pixelCount = viewWidth * viewHeight
            val pixels = capturePixels
                ?.takeIf { it.size == pixelCount }
                ?: IntArray(pixelCount).also { capturePixels = it }
            // The buffer wraps the pixel array, so glReadPixels fills the array directly; both are
            // sized by pixelCount and are replaced together.
            val pixelBuffer = captureBuffer
                ?.takeIf { it.capacity() == pixelCount }
                ?: IntBuffer.wrap(pixels).also { captureBuffer = it }
            pixelBuffer.position(0)

            // GL rows start at the bottom, so the copy loop below flips them vertically.
            GLES20.glReadPixels(
                0,
                0,
                viewWidth,
                viewHeight,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                pixelBuffer
            )

            // Example: a 1080x2400 view with AR_FRAME gives scale 1280/2400 ≈ 0.533 and output
            // 576x1280; a rectification capture stays 1080x2400.
            val longEdge = maxOf(viewWidth, viewHeight)
            val scale = if (kind == CaptureKind.AR_FRAME && longEdge > AR_CAPTURE_MAX_LONG_EDGE) {
                AR_CAPTURE_MAX_LONG_EDGE.toFloat() / longEdge
            } else {
                1f
            }
            val outputWidth = (viewWidth * scale).toInt().coerceAtLeast(1)
            val outputHeight = (viewHeight * scale).toInt().coerceAtLeast(1)
            val outputPixels = IntArray(outputWidth * outputHeight)
            for (y in 0 until outputHeight) {
                // Nearest-neighbour sampling with a vertical flip: output row 0 reads source row
                // viewHeight-1, the top of the screen.
                val sourceY = (viewHeight - 1 - (y * viewHeight / outputHeight))
                    .coerceIn(0, viewHeight - 1)
                val sourceOffset = sourceY * viewWidth
                val targetOffset = y * outputWidth
                for (x in 0 until outputWidth) {
                    // Example with 1080 to 576 wide: output x 575 reads source x 575*1080/576 =
                    // 1078.
                    val sourceX = (x * viewWidth / outputWidth).coerceAtMost(viewWidth - 1)
                    val rgba = pixels[sourceOffset + sourceX]
                    // GL_RGBA bytes arrive as ABGR in this little-endian int.
                    outputPixels[targetOffset + x] =
                        (rgba and 0xFF00FF00.toInt()) or
                        ((rgba shl 16) and 0x00FF0000) or
                        ((rgba shr 16) and 0x000000FF)
                }
            }
            // Built on the GL thread; only compression moves to the executor.
            val scaled = Bitmap.createBitmap(
                outputWidth,
                outputHeight,
                Bitmap.Config.ARGB_8888
            )
            scaled.setPixels(outputPixels, 0, outputWidth, 0, 0, outputWidth, outputHeight)
            // Taken now, on the GL thread, so the pose data matches the frame just read back.
            val payloadToCommit = if (kind == CaptureKind.AR_FRAME) {
                lastARFramePayloadForCapture
            } else {
                null
            }
            // JPEG encoding at quality 86 and base64 run off the GL thread; the bitmap is recycled
            // once compressed.
            captureExecutor.execute {
                try {
                    val output = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.JPEG, 86, output)
                    scaled.recycle()
                    val dataUrl = "data:image/jpeg;base64," +
                        Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
                    // evaluateJavascript is called on the main thread via handler.
                    handler.post {
                        if (kind == CaptureKind.AR_FRAME) {
                            // 若有最近一幀的 AR 資料，與 capture 一起送出。
                            val payloadArg = payloadToCommit?.let { ", $it" } ?: ""
                            webView?.evaluateJavascript(
                                "window.setARCaptureFrame(${JSONObject.quote(dataUrl)}$payloadArg);",
                                null
                            )
                        } else {
                            webView?.evaluateJavascript(
                                "window.setRectificationCapture(${JSONObject.quote(dataUrl)});",
                                null
                            )
                        }
                    }
                } catch (error: Throwable) {
                    // runCatching because the bitmap may already have been recycled before the
                    // failure.
                    runCatching { scaled.recycle() }
                    Log.w(TAG, "Displayed AR capture encode failed: ${error.message}")
                    if (kind == CaptureKind.AR_FRAME) notifyARCaptureFailed()
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "Displayed AR capture unavailable: ${error.message}")
            if (kind == CaptureKind.AR_FRAME) notifyARCaptureFailed()
        }
    }

    /**
     * An empty string tells the page the AR_FRAME capture failed.
     */
    private fun notifyARCaptureFailed() {
        handler.post {
            webView?.evaluateJavascript("window.setARCaptureFrame('');", null)
        }
    }

    /**
     * Prefers viewer.html from MainActivity.runtimeWebRoot, served under /runtime/ with bundled
     * assets under /assets/; without that file it falls back to the bundled viewer and an
     * assets-only loader.
     */
    private fun loadViewerHTML() {
        val runtimeDirectory = MainActivity.runtimeWebRoot
        if (runtimeDirectory != null) {
            assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler(
                    "/runtime/",
                    WebViewAssetLoader.InternalStoragePathHandler(this, runtimeDirectory)
                )
                .addPathHandler(
                    "/assets/",
                    WebViewAssetLoader.AssetsPathHandler(this)
                )
                .build()
            if (File(runtimeDirectory, "viewer.html").exists()) {
                webView?.loadUrl(MainActivity.localWebUrl("viewer.html"))
                return
            }
        }
        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler(
                "/assets/",
                WebViewAssetLoader.AssetsPathHandler(this)
            )
            .build()
        webView?.loadUrl("https://appassets.androidplatform.net/assets/Web/viewer.html")
    }

    /**
     * Runs the script at document start for the local asset origin only; when it is blank or the
     * WebView lacks the feature, the page loads without it.
     */
    private fun installBootstrapScript(view: WebView) {
        if (bootstrapScript.isBlank()) return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        WebViewCompat.addDocumentStartJavaScript(
            view,
            bootstrapScript,
            setOf("https://appassets.androidplatform.net")
        )
    }

    /**
     * Transient availability is rechecked every 200 ms up to 10 times (about 2 s); unsupported
     * devices, a second install request or any exception finish the activity.
     */
    private fun initARCore() {
        if (arSession != null) return
        try {
            val availability = ArCoreApk.getInstance().checkAvailability(this)
            if (availability.isTransient) {
                availabilityRetries += 1
                if (availabilityRetries > 10) {
                    finishWithARCoreError()
                } else {
                    handler.postDelayed({ initARCore() }, 200)
                }
                return
            }
            if (!availability.isSupported) {
                finishWithARCoreError()
                return
            }

            // The first call may show the install prompt (returning INSTALL_REQUESTED and pausing
            // the activity); onResume calls again with the prompt disabled.
            when (ArCoreApk.getInstance().requestInstall(this, !arInstallRequested)) {
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    if (arInstallRequested) {
                        finishWithARCoreError()
                    } else {
                        arInstallRequested = true
                    }
                    return
                }
                ArCoreApk.InstallStatus.INSTALLED -> Unit
            }

            val session = Session(this)
            val config = Config(session)
            config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
            // Makes session.update return at once with the newest camera image instead of waiting
            // for a new one.
            config.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
            config.focusMode = Config.FocusMode.AUTO
            session.configure(config)
            arSession = session
            updateSessionDisplayGeometry()
            // The renderer is touched only on the GL thread.
            glSurfaceView.queueEvent {
                arBackgroundRenderer.setSession(session)
            }
            // If the page reported model-ready before the session existed, the marker database is
            // configured now.
            if (viewerModelReady) {
                configureAugmentedImages()
            }
            // A session made by a retry after onResume is resumed here, as onResume would.
            if (activityResumed) resumeARSession()
        } catch (error: Exception) {
            finishWithARCoreError(error)
        }
    }

    /**
     * Called from both the GL and main threads; does nothing until there is a session and a
     * nonzero surface size.
     */
    private fun updateSessionDisplayGeometry() {
        val session = arSession ?: return
        if (viewWidth > 0 && viewHeight > 0) {
            session.setDisplayGeometry(displayRotation, viewWidth, viewHeight)
        }
    }

    /**
     * Shows the required-ARCore message and closes the activity; with an error, its class and
     * message are logged.
     */
    private fun finishWithARCoreError(error: Throwable? = null) {
        if (error != null) {
            Log.e(TAG, "ARCore init failed: ${error.javaClass.simpleName}: ${error.message}", error)
        } else {
            Log.e(TAG, "ARCore unavailable on this device")
        }
        Toast.makeText(this, getString(R.string.arcore_required), Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Debounces for 180 ms: repeated calls within that time collapse into one apply.
     */
    private fun configureAugmentedImages() {
        handler.removeCallbacks(configureAugmentedImagesRunnable)
        handler.postDelayed(configureAugmentedImagesRunnable, 180)
    }

    /**
     * Sorted by id so insertion order does not matter, and width is included so a size change also
     * rebuilds; {b:0.1, a:0.2} gives "a:0.2|b:0.1".
     */
    private fun markerSignature(markers: Map<String, QRMarkerMetadata>): String = markers.entries
        .sortedBy { it.key }
        .joinToString("|") { "${it.key}:${it.value.physicalWidthMeters}" }

    /**
     * An empty registry leaves the installed database unchanged; a matching signature skips the
     * build only when the last install mapped at least one image.
     */
    private fun applyAugmentedImagesConfiguration() {
        val session = arSession ?: return
        val markers = QRMarkerRegistry.getAll()
        if (markers.isEmpty()) return

        val signature = markerSignature(markers)
        if (signature == appliedMarkerSignature && databaseIndexToMarkerId.isNotEmpty()) return
        if (databaseBuildInProgress) return
        // Only one build runs at a time; a call arriving during a build returns without starting
        // another, and the finished build starts the next one if the markers changed meanwhile.
        databaseBuildInProgress = true

        // Adding images processes bitmaps, so the database is built on a new thread rather than
        // the main thread.
        Thread {
            val built = try {
                val database = AugmentedImageDatabase(session)
                val indexMap = LinkedHashMap<Int, String>()
                markers.forEach { (markerId, marker) ->
                    val index = database.addImage(
                        markerId,
                        marker.image,
                        marker.physicalWidthMeters
                    )
                    // A negative index means the image was rejected; that marker is skipped and
                    // the others still install.
                    if (index >= 0) {
                        indexMap[index] = markerId
                    } else {
                        Log.e(TAG, "addImage failed: $markerId")
                    }
                }
                database to indexMap
            } catch (error: Exception) {
                Log.e(TAG, "image database build failed: ${error.message}", error)
                null
            }
            // Cleared before the install is posted, so the check posted next can start another
            // build.
            databaseBuildInProgress = false
            if (built != null) {
                handler.post {
                    installImageDatabase(built.first, built.second, signature)
                }
            }
            // Runs after the install on the main queue and rebuilds if the registry changed while
            // this build ran.
            handler.post { if (viewerModelReady && markerSignature(QRMarkerRegistry.getAll()) != signature) configureAugmentedImages() }
        }.start()
    }

    /**
     * Holds frameGate so no frame updates the session while it is paused, reconfigured and
     * resumed.
     */
    private fun installImageDatabase(
        database: AugmentedImageDatabase,
        indexMap: Map<Int, String>,
        signature: String
    ) {
        val session = arSession ?: return
        if (isFinishing || isDestroyed) return
        frameGate.withLock {
            try {
                val wasResumed = sessionResumed
                // Pause, replace the database, and resume only while the
                // activity is not tearing down.
                if (wasResumed) {
                    session.pause()
                    sessionResumed = false
                }
                val nextConfig = session.config.apply {
                    augmentedImageDatabase = database
                }
                session.configure(nextConfig)
                // The index map and signature change only after configure succeeds; on failure the
                // old ones remain and a later call tries again.
                databaseIndexToMarkerId = indexMap
                appliedMarkerSignature = signature
                updateSessionDisplayGeometry()
                // Resumes only if it was running before and the activity is not closing.
                if (wasResumed && !isFinishing && !isDestroyed) {
                    session.resume()
                    sessionResumed = true
                }
                Log.d(TAG, "AugmentedImages configured: ${indexMap.size} markers map=$indexMap")
            } catch (e: Exception) {
                Log.e(TAG, "AugmentedImages config failed: ${e.message}", e)
            }
        }
    }

    // ═══ ARCore ═══

    private fun onARFrame(frame: Frame, forceSend: Boolean = false) {
        // Runs on the GL thread; nothing is done until the page has finished loading.
        if (!pageLoaded || webView == null) return
        frameCount++
        val tracking = frame.camera.trackingState == TrackingState.TRACKING
        // The hint's visibility changes only when the tracking state flips.
        if (tracking != lastCameraTracking) {
            lastCameraTracking = tracking
            runOnUiThread { pausedHint?.visibility = if (tracking) View.GONE else View.VISIBLE }
        }
        // Marker handling runs on every frame, including frames the throttle keeps from the page.
        handleAugmentedImages(frame)
        val now = System.nanoTime()
        // At most one frame per 16_666_667 ns (about 60 per second) unless forced; at 90 fps,
        // roughly every other frame is sent.
        if (!forceSend && now - lastFrameTime < 16_666_667L) return
        lastFrameTime = now
        sendARFrameToWebView(frame)
    }

    /**
     * The name is the marker id passed to addImage; the index map covers images that report no
     * name.
     */
    private fun resolveImageMarkerId(image: AugmentedImage): String? {
        val name = image.name
        if (!name.isNullOrEmpty()) return name
        return databaseIndexToMarkerId[image.index]
    }

    /**
     * Only trackables updated in this frame are seen, so a marker's state changes are handled when
     * ARCore reports them.
     */
    private fun handleAugmentedImages(frame: Frame) {
        for (image in frame.getUpdatedTrackables(AugmentedImage::class.java)) {
            val markerId = resolveImageMarkerId(image)
            if (markerId == null) {
                Log.w(TAG, "AugmentedImage unmapped: name='${image.name}' index=${image.index}")
                continue
            }
            // A marker that drops to a weaker tracking method leaves the tracked set, so its next
            // full tracking counts as a new entry.
            if (image.trackingMethod != AugmentedImage.TrackingMethod.FULL_TRACKING) {
                currentlyTrackedQRCodeMarkerIds.remove(markerId)
                if (lockedQRCodeMarkerId == markerId) {
                    Log.d(TAG, "AugmentedImage lost: $markerId method=${image.trackingMethod}")
                }
                continue
            }
            // Markers no longer in the registry, for example after a page reload, are ignored.
            val metadata = QRMarkerRegistry.get(markerId) ?: continue
            val locked = lockedQRCodeMarkerId
            if (locked != null && locked != markerId) {
                Log.d(TAG, "AugmentedImage ignored: locked=$locked, detected=$markerId")
                continue
            }
            // Keeps the live image fresh for the locked marker even when no re-anchoring happens.
            if (lockedQRCodeMarkerId == markerId) {
                activeQRImage = image
                activeQRMarkerMetadata = metadata
            }

            // If the 250 ms limit blocks a re-entry, the marker still stays in the set, so it
            // cannot re-anchor until it leaves full tracking and comes back.
            if (currentlyTrackedQRCodeMarkerIds.add(markerId)) {
                val now = System.nanoTime()
                val lastRelocalizationTime = lastQRCodeRelocalizationTimes[markerId] ?: 0L
                if (now - lastRelocalizationTime < QR_RELOCALIZATION_INTERVAL_NANOS) {
                    continue
                }
                lastQRCodeRelocalizationTimes[markerId] = now
                val modelPose = modelPoseFromImage(image.centerPose, metadata)
                qrBasedAnchor = true
                activeQRImage = image
                activeQRMarkerMetadata = metadata
                setModelAnchor(modelPose, markerId, image)
                sendQRAnchorToWebView(modelPose)
                Log.d(TAG, "AugmentedImage detected: $markerId pose=${image.centerPose}")
            }
        }
    }

    /**
     * The array is column-major as Matrix.multiplyMM expects, so each group of four is the
     * image-space direction of one marker axis.
     */
    private fun convertImageAnchorToQRPlane(imagePose: Pose): Pose {
        // Fixed rotation: marker +X = image +X, marker +Y = image -Z,
        // marker +Z = image +Y.
        val imageToQR = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 0f, -1f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 0f, 1f
        )
        return multiplyPoses(imagePose, imageToQR)
    }

    /**
     * Moves from the marker frame to the model origin by multiplying the world marker pose by the
     * inverse of the metadata's localMatrix.
     */
    private fun modelPoseFromImage(imagePose: Pose, metadata: QRMarkerMetadata): Pose {
        val worldFromQR = convertImageAnchorToQRPlane(imagePose)
        val invLocalMatrix = FloatArray(16)
        Matrix.invertM(invLocalMatrix, 0, metadata.localMatrix, 0)
        return multiplyPoses(worldFromQR, invLocalMatrix)
    }

    /**
     * Recomputed from the image's current pose on every frame while it is fully tracked; null lets
     * the caller fall back to the anchor.
     */
    private fun liveQRCodeModelPose(): Pose? {
        val image = activeQRImage ?: return null
        val metadata = activeQRMarkerMetadata ?: return null
        if (image.trackingMethod != AugmentedImage.TrackingMethod.FULL_TRACKING) return null
        return try {
            modelPoseFromImage(image.centerPose, metadata)
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Returns a times b, so b is applied in a's local frame; translation comes from elements 12 to
     * 14 of the column-major result.
     */
    private fun multiplyPoses(a: Pose, b: FloatArray): Pose {
        val matA = FloatArray(16); a.toMatrix(matA, 0)
        val result = FloatArray(16); Matrix.multiplyMM(result, 0, matA, 0, b, 0)
        return Pose(floatArrayOf(result[12], result[13], result[14]), quaternionFromMatrix(result))
    }

    /**
     * Converts the 3x3 rotation to an x, y, z, w quaternion, branching on the largest diagonal
     * term to keep s away from zero; identity gives trace 3, s = 4, result (0, 0, 0, 1).
     */
    private fun quaternionFromMatrix(m: FloatArray): FloatArray {
        val trace = m[0] + m[5] + m[10]; if (trace > 0) { val s = sqrt(trace + 1.0f) * 2; return floatArrayOf((m[6] - m[9]) / s, (m[8] - m[2]) / s, (m[1] - m[4]) / s, 0.25f * s) }
        if (m[0] > m[5] && m[0] > m[10]) { val s = sqrt(1.0f + m[0] - m[5] - m[10]) * 2; return floatArrayOf(0.25f * s, (m[4] + m[1]) / s, (m[8] + m[2]) / s, (m[6] - m[9]) / s) }
        if (m[5] > m[10]) { val s = sqrt(1.0f + m[5] - m[0] - m[10]) * 2; return floatArrayOf((m[4] + m[1]) / s, 0.25f * s, (m[9] + m[6]) / s, (m[8] - m[2]) / s) }
        val s = sqrt(1.0f + m[10] - m[0] - m[5]) * 2; return floatArrayOf((m[8] + m[2]) / s, (m[9] + m[6]) / s, 0.25f * s, (m[1] - m[4]) / s)
    }

    /**
     * The anchor is attached to the image trackable when one is given, otherwise to the session;
     * the marker becomes the locked one.
     */
    private fun setModelAnchor(pose: Pose, qrMarkerId: String, imageTrackable: AugmentedImage?) {
        modelAnchor?.detach(); modelAnchor = imageTrackable?.createAnchor(pose) ?: arSession?.createAnchor(pose)
        modelAnchorPose = pose
        lockedQRCodeMarkerId = qrMarkerId
        Log.d(TAG, "Model anchor set: $qrMarkerId")
    }

    /**
     * The projection uses a near plane of 0.01 and a far plane of 1000 in ARCore world units.
     */
    private fun sendARFrameToWebView(frame: Frame) {
        val camera = frame.camera; val viewMatrix = FloatArray(16); val projMatrix = FloatArray(16)
        camera.getViewMatrix(viewMatrix, 0); camera.getProjectionMatrix(projMatrix, 0, 0.01f, 1000.0f)
        // A degenerate matrix is replaced by the last good one; with none yet, the frame is not
        // sent.
        val effectiveViewMatrix = if (hasUsableViewMatrix(viewMatrix)) { lastGoodViewMatrix = viewMatrix; viewMatrix } else { Log.d(TAG, "degenerate camera view matrix, reusing last good"); lastGoodViewMatrix } ?: return

        // Prefer the live QR-code pose, then the tracked anchor, then the last known pose.
        val anchorPose = liveQRCodeModelPose()
            ?: modelAnchor?.takeIf { it.trackingState == TrackingState.TRACKING }?.pose
            ?: modelAnchorPose
        // Once a marker has placed the model, the pose is sent under the direct key.
        val anchorKey = if (qrBasedAnchor) "directAnchorTransform" else "anchorTransform"
        val frameJson = buildString { append("{"); append("\"cameraViewMatrix\":${floatArrayToJson(effectiveViewMatrix)},"); append("\"projectionMatrix\":${floatArrayToJson(projMatrix)},"); append("\"timestamp\":${frame.timestamp}")
            if (anchorPose != null) {
                // The chosen pose becomes the last known pose, so later frames fall back to it
                // when tracking is lost.
                modelAnchorPose = anchorPose
                append(",\"$anchorKey\":${floatArrayToJson(poseToFloatArray(anchorPose))}")
            }
            lockedQRCodeMarkerId?.let {
                append(",\"lockedMarkerId\":${JSONObject.quote(it)}")
            }; append("}") }
        // Saved on every sent frame so a capture can pair its image with the latest payload.
        lastARFramePayloadForCapture = frameJson
        enqueueLatestARFrame(frameJson)
    }

    /**
     * Called on the GL thread; each post tries to drain, and extra posts return early while an
     * evaluation is in flight.
     */
    private fun enqueueLatestARFrame(payload: String) {
        latestARFramePayload = payload
        webView?.post { drainLatestARFrame() }
    }

    /**
     * Example: frames A, B and C arrive while A is evaluating; C overwrites B, and only C is sent
     * once A's callback runs.
     */
    private fun drainLatestARFrame() {
        val targetWebView = webView ?: return
        if (arFrameEvaluationInFlight) return
        val payload = latestARFramePayload ?: return
        latestARFramePayload = null
        arFrameEvaluationInFlight = true
        targetWebView.evaluateJavascript("window.viewerBridge?.updateARFrame($payload);") {
            // 只保留最新一幀：上一次執行完成後再送出排隊中的資料。
            arFrameEvaluationInFlight = false
            if (latestARFramePayload != null) drainLatestARFrame()
        }
    }

    /**
     * Posted because it is called on the GL thread.
     */
    private fun sendQRAnchorToWebView(pose: Pose) {
        val json = floatArrayToJson(poseToFloatArray(pose))
        webView?.post { webView?.evaluateJavascript("window.viewerBridge?.placeModelDirect($json);", null) }
    }

    /**
     * Uses Kotlin's float formatting, for example [1.0,0.0].
     */
    private fun floatArrayToJson(arr: FloatArray): String = "[${arr.joinToString(",")}]"
    /**
     * Column-major 4x4 matrix from Pose.toMatrix.
     */
    private fun poseToFloatArray(pose: Pose): FloatArray { val arr = FloatArray(16); pose.toMatrix(arr, 0); return arr }
    /**
     * Rejects any NaN or infinite value and the all-zero matrix.
     */
    private fun isSaneMatrix(m: FloatArray): Boolean { var nonZero = false; for (v in m) { if (v.isInfinite() || v.isNaN()) return false; if (v != 0f) nonZero = true }; return nonZero }
    /**
     * Takes the determinant of the upper-left 3x3 rotation (column-major indices); a proper view
     * rotation has determinant 1, and anything within 0.05 of zero is rejected.
     */
    private fun hasUsableViewMatrix(m: FloatArray): Boolean { if (!isSaneMatrix(m)) return false; val a = m[0]; val b = m[1]; val c = m[2]; val d = m[4]; val e = m[5]; val f = m[6]; val g = m[8]; val h = m[9]; val i = m[10]; return abs(a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g)) > 0.05f }

    // ═══ Lifecycle ═══

    override fun onResume() {
        // A session created by the call below is resumed by resumeARSession, because
        // activityResumed is still false while initARCore runs.
        super.onResume()
        // Retries setup after returning from the install prompt.
        if (arInstallRequested && arSession == null) initARCore()
        updateSessionDisplayGeometry()
        // Resumed before glSurfaceView.onResume, so the GL thread finds a running session on its
        // first frame.
        resumeARSession()
        activityResumed = true
        glSurfaceView.onResume()
    }

    /**
     * A failed resume leaves sessionResumed false, so frames are skipped until the next onResume.
     */
    private fun resumeARSession() {
        arSession?.let { session ->
            if (!sessionResumed) {
                try {
                    session.resume()
                    sessionResumed = true
                } catch (e: CameraNotAvailableException) {
                    Log.e(TAG, "Camera not available: ${e.message}")
                } catch (error: Exception) {
                    Log.e(TAG, "ARCore resume failed: ${error.message}", error)
                }
            }
        }
    }

    /**
     * When finishing, the page is asked to flush its captures; while paused, queued frames and
     * live marker state are dropped.
     */
    override fun onPause() {
        super.onPause()
        activityResumed = false
        if (isFinishing) {
            webView?.evaluateJavascript("window.flushARCaptureOnExit?.();", null)
        }
        latestARFramePayload = null
        // Reset so a callback lost during the pause cannot keep later frames from draining.
        arFrameEvaluationInFlight = false
        activeQRImage = null
        activeQRMarkerMetadata = null
        lastGoodViewMatrix = null
        // GL rendering stops first; the session is then paused under the lock so it never pauses
        // in the middle of update.
        glSurfaceView.onPause()
        if (sessionResumed) {
            frameGate.withLock {
                arSession?.pause()
                sessionResumed = false
            }
        }
    }

    /**
     * Moved to the main thread because the bridge may call it from another thread.
     */
    private fun exitWithCaptureFlush() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { exitWithCaptureFlush() }
            return
        }
        if (isFinishing || isDestroyed) return
        // A second exit request finishes at once instead of waiting for the flush again.
        if (exitFlushStarted) {
            finish()
            return
        }
        exitFlushStarted = true
        val targetWebView = webView
        if (targetWebView == null) {
            finish()
            return
        }

        // Hard cap in case the flush callback never arrives.
        handler.postDelayed({
            if (!isFinishing && !isDestroyed) finish()
        }, 1500)

        try {
            targetWebView.evaluateJavascript(
                "window.flushARCaptureOnExit && window.flushARCaptureOnExit();"
            ) {
                // Give the page a short moment before finishing.
                handler.postDelayed({
                    if (!isFinishing && !isDestroyed) finish()
                }, 400)
            }
        } catch (error: Throwable) {
            // If the JavaScript call throws, the activity finishes at once.
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes through the same flush-then-finish path as the page's exit callbacks.
        exitWithCaptureFlush()
    }

    /**
     * Pending main-thread callbacks, including debounced image setup and exit timers, are
     * cancelled first; queued encodes are dropped; the anchor is detached before the session
     * closes, and the WebView is destroyed last.
     */
    override fun onDestroy() {
        handler.removeCallbacks(configureAugmentedImagesRunnable)
        handler.removeCallbacksAndMessages(null)
        latestARFramePayload = null
        lastARFramePayloadForCapture = null
        activeQRImage = null
        activeQRMarkerMetadata = null
        captureExecutor.shutdownNow()
        capturePixels = null
        captureBuffer = null
        bridge?.shutdown()
        super.onDestroy()
        isActive = false
        modelAnchor?.detach(); arSession?.close(); arSession = null; sessionResumed = false
        webView?.destroy()
    }

    /**
     * The page recomputes its viewport variables after configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        webView?.evaluateJavascript("window.updateViewerViewportVars?.();", null)
    }

    /**
     * Logs the caller's stack only on the first call, while isFinishing is still false.
     */
    override fun finish() {
        if (!isFinishing) {
            Log.d(TAG, "finish() requested from:\n${Log.getStackTraceString(Throwable())}")
        }
        super.finish()
    }
}
