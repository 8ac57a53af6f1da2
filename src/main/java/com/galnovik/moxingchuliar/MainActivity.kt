/*
 * Hosts a WebView model viewer whose pages and models are served from a local asset origin, and
 * prepares that content before the first page load. onCreate reads intent extras into overview
 * filters and flags, wires a WebViewBridge and configures the WebView. A coroutine then copies the
 * bundled web files into internal storage and builds the model catalog, either from a server sync
 * that downloads changed models or from the cached JSON manifest. Finally it injects a bootstrap
 * script carrying the catalog into the page. AR mode, camera and microphone permissions, the
 * page's file chooser and back navigation are handled through activity result launchers and
 * JavaScript calls into the page.
 */
package com.galnovik.moxingchuliar

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var bridge: WebViewBridge
    private lateinit var progressPanel: View
    private lateinit var progressTitle: TextView
    private lateinit var progressPercent: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var statusLabel: TextView

    private var assetLoader: WebViewAssetLoader? = null
    /**
     * Set only by launchARMode and cleared by toggleARMode or by any AR activity result;
     * onPageFinished replays it to the page after a reload.
     */
    private var arModeEnabled = false
    private var autoEnterAR = false
    /**
     * Makes the intent's auto-AR request fire at most once per activity instance, even though
     * onPageFinished runs again after every reload.
     */
    private var autoEnterARConsumed = false
    /**
     * When true, native back finishes this activity instead of taking the default back behaviour.
     */
    private var returnToDashboard = false
    private var modelOverviewMode = false
    /**
     * The three overview filters stay blank unless supplied by the intent. Blank means "match
     * everything", and any non-blank value stops the bundled fallback model from being offered.
     */
    private var overviewProject = ""
    private var overviewBuilding = ""
    private var overviewModelId = ""
    private var focusRectificationId = ""
    private var overviewNetworkState: TextView? = null
    /**
     * At most one web file-chooser callback is held at a time; a newer request first answers the
     * older one with null.
     */
    private var pendingFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var pendingCameraImageUri: Uri? = null
    /**
     * At most one web audio request waits for the runtime permission result; a newer one denies
     * the older.
     */
    private var pendingAudioWebRequest: PermissionRequest? = null

    private var modelCatalog: List<CachedModel> = emptyList()
    /**
     * The last script built by installViewerBootstrap; onPageFinished evaluates it again and
     * launchARMode forwards it to the AR activity.
     */
    private var currentBootstrapScript = ""
    private var documentStartBootstrapSupported = false
    /**
     * Guards the one-time reload used when document-start scripts are unsupported;
     * installViewerBootstrap resets it.
     */
    private var legacyBootstrapReloaded = false
    private var pageLoaded = false
    /**
     * True while a back-press probe into the page is in flight, so repeated presses are dropped
     * until the probe settles.
     */
    var webViewBackProbeBusy = false

    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras must be read before installOverviewNetworkState runs below, because it returns
        // early unless modelOverviewMode is already set.
        autoEnterAR = intent.getBooleanExtra(EXTRA_AUTO_ENTER_AR, false)
        returnToDashboard = intent.getBooleanExtra(EXTRA_RETURN_TO_DASHBOARD, false)
        modelOverviewMode = intent.getBooleanExtra(EXTRA_MODEL_OVERVIEW_MODE, false)
        overviewProject = intent.getStringExtra(EXTRA_OVERVIEW_PROJECT).orEmpty()
        overviewBuilding = intent.getStringExtra(EXTRA_OVERVIEW_BUILDING).orEmpty()
        overviewModelId = intent.getStringExtra(EXTRA_OVERVIEW_MODEL_ID).orEmpty()
        focusRectificationId = intent.getStringExtra(EXTRA_FOCUS_RECTIFICATION_ID).orEmpty()
        // Locks the activity to portrait and draws into the display cutout on P and above.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        progressPanel = findViewById(R.id.progress_panel)
        progressTitle = findViewById(R.id.progress_title)
        progressPercent = findViewById(R.id.progress_percent)
        progressBar = findViewById(R.id.progress_bar)
        statusLabel = findViewById(R.id.status_label)
        // Adds the online/offline badge on top of the inflated layout; in non-overview mode this
        // does nothing.
        installOverviewNetworkState()

        // The bridge gets lambdas back into this activity: AR toggling, QR marker prewarming,
        // closing the screen and opening media in MediaActivity.
        bridge = WebViewBridge(
            context = this,
            webView = webView,
            onToggleAR = { toggleARMode() },
            onQRMarkerUpdate = {
                runOnUiThread {
                    // The runnable can run after the activity has begun finishing, so prewarming
                    // is skipped once it is finishing or destroyed.
                    if (!isFinishing && !isDestroyed) {
                        ARPrewarmer.prepareIfAvailable(this, QRMarkerRegistry.getAll())
                    }
                }
            },
            onNavigateBack = { finish() },
            onOpenMedia = { url ->
                val intent = Intent(this, MediaActivity::class.java).apply {
                    putExtra("mediaUrl", url)
                }
                startActivity(intent)
            }
        )

        // The clients must be installed before loadViewer, whose coroutine loads the first URL.
        configureWebView()

        loadViewer()
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // File and content URLs are disabled; all page content reaches the WebView through the
            // asset loader's request interception.
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            // Media can autoplay without a tap, and zoom is off so the viewer handles its own
            // gestures.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            setSupportZoom(false)
            builtInZoomControls = false
            // Remote debugging is a process-wide static switch, turned on here only when the app
            // is built debuggable.
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }

        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request without a URL gets default handling.
                val url = request?.url ?: return false
                // A main-frame move to the local login or dashboard page is turned into a native
                // DashboardActivity launch. CLEAR_TOP and SINGLE_TOP reuse an existing dashboard,
                // and this viewer finishes.
                val isLocalAppPage = url.host == "appassets.androidplatform.net" &&
                    (url.path == "/login.html" || url.path == "/dashboard.html")
                if (isLocalAppPage && request.isForMainFrame) {
                    val intent = Intent(this@MainActivity, DashboardActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    startActivity(intent)
                    finish()
                    return true
                }
                // Any host other than the local asset origin is cancelled and logged, so the
                // WebView only ever navigates within the local origin.
                if (url.host != "appassets.androidplatform.net") {
                    Log.w(TAG, "Blocked external WebView navigation: $url")
                    return true
                }
                // Returning false lets the WebView load the other local pages itself.
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                pageLoaded = true
                Log.d(TAG, "Viewer page loaded: $url")
                // Without document-start scripts the first viewer load runs too early for the
                // config. The bootstrap is evaluated once, which stores the config in
                // localStorage, and then location.replace reloads the page so its startup code can
                // read it. The second onPageFinished skips this branch because the flag is set.
                if (!documentStartBootstrapSupported && !legacyBootstrapReloaded && url?.contains("/viewer.html") == true) {
                    legacyBootstrapReloaded = true
                    Log.w(TAG, "Legacy WebView bootstrap fallback: saving config and reloading viewer")
                    webView.evaluateJavascript("$currentBootstrapScript;window.location.replace(window.location.href);", null)
                    return
                }
                // The bootstrap is evaluated again on every finished page, even when the
                // document-start script already ran. It reassigns MOXING_CONFIG and only adds
                // message handlers that are missing.
                webView.evaluateJavascript(currentBootstrapScript, null)
                if (arModeEnabled) {
                    webView.evaluateJavascript("window.viewerBridge?.setARMode(true);", null)
                }
                if (modelOverviewMode) {
                    applyModelOverviewMode()
                }
                // Auto AR is posted 300 ms after load and consumed first, so reloads do not start
                // it again.
                if (autoEnterAR && !autoEnterARConsumed) {
                    autoEnterARConsumed = true
                    webView.postDelayed({ toggleARMode() }, 300)
                }
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url ?: return null
                // Before loadViewer builds the loader, assetLoader is null and returning null
                // leaves the request to the WebView's default handling.
                return assetLoader?.shouldInterceptRequest(url)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Permission requests are handled on the UI thread because they may launch the
                // permission dialog and hold activity state.
                runOnUiThread {
                    // Only audio capture from the local asset origin is considered; any other
                    // origin, or a request without audio, is denied. Only audio is granted even if
                    // other resources were asked for.
                    val isLocalViewer = request.origin.host == "appassets.androidplatform.net"
                    if (!isLocalViewer || !request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        request.deny()
                        return@runOnUiThread
                    }
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    } else {
                        // An older pending request is denied so the launcher's result only ever
                        // answers the latest one.
                        pendingAudioWebRequest?.deny()
                        pendingAudioWebRequest = request
                        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d(TAG, "Web console ${consoleMessage.messageLevel()} ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} ${consoleMessage.message()}")
                // Returning true marks the message as handled after it has been logged here with
                // level, source and line.
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning false tells the WebView no chooser was shown.
                if (filePathCallback == null) return false
                // Each WebView callback must receive exactly one value, so an unanswered earlier
                // one is completed with null before being replaced.
                pendingFilePathCallback?.onReceiveValue(null)
                pendingFilePathCallback = filePathCallback
                showImageChooser()
                return true
            }
        }
    }

    /**
     * Offers a gallery or document pick for images plus, when a temp file can be made, a camera
     * capture writing into it. webFileChooserLauncher receives the result and prefers the returned
     * URI over the camera file.
     */
    private fun showImageChooser() {
        pendingCameraImageUri = null
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val cameraUri = try {
            // The camera writes into an empty cache file exposed through the app's FileProvider,
            // which is why read and write URI grants are added.
            val imageFile = File.createTempFile("rectification_", ".jpg", cacheDir)
            FileProvider.getUriForFile(this, "$packageName.fileprovider", imageFile).also {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, it)
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (error: IOException) {
            Log.e(TAG, "Create camera image failed", error)
            null
        }
        val chooser = Intent.createChooser(contentIntent, "选择整改现场照片")
        // The camera is added as an extra choice only when its output URI exists, and only then is
        // that URI remembered for the result handler.
        if (cameraUri != null) {
            pendingCameraImageUri = cameraUri
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cameraIntent))
        }
        try {
            webFileChooserLauncher.launch(chooser)
        } catch (error: ActivityNotFoundException) {
            Log.e(TAG, "No image chooser available", error)
            pendingFilePathCallback?.onReceiveValue(null)
            pendingFilePathCallback = null
            pendingCameraImageUri = null
        }
    }

    private fun applyModelOverviewMode() {
        // Adds a body class and, once only thanks to the element id check, a style that hides the
        // function zone. Repeated page loads therefore do not stack styles.
        webView.evaluateJavascript("""
            (function() {
              document.body.classList.add('android-model-overview');
              var style = document.getElementById('android-model-overview-style');
              if (!style) {
                style = document.createElement('style');
                style.id = 'android-model-overview-style';
                style.textContent = '#function-zone{display:none!important;}';
                document.head.appendChild(style);
              }
            })();
        """.trimIndent(), null)
    }

    private fun installOverviewNetworkState() {
        if (!modelOverviewMode) return
        // The badge is only added when the content root's first child is a FrameLayout; otherwise
        // the method quietly leaves overviewNetworkState null.
        val root = findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as? FrameLayout ?: return
        overviewNetworkState = TextView(this).apply {
            textSize = 13f
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(android.graphics.Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(android.graphics.Color.argb(176, 15, 23, 42))
                setStroke((1f * resources.displayMetrics.density).toInt(), android.graphics.Color.argb(130, 148, 163, 184))
            }
            elevation = 8f
        }
        // A 96 by 42 dp badge pinned to the top end corner with 12 dp and 14 dp margins.
        root.addView(overviewNetworkState, FrameLayout.LayoutParams(dp(96), dp(42)).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = dp(12)
            rightMargin = dp(14)
        })
        // The badge is refreshed only here and in onResume, from a one-off connectivity check.
        updateOverviewNetworkState()
    }

    private fun updateOverviewNetworkState() {
        val online = isOnline()
        // Both updates use safe calls, so this is a no-op when no badge was installed.
        overviewNetworkState?.text = if (online) "● 在线" else "● 离线"
        overviewNetworkState?.setTextColor(
            if (online) android.graphics.Color.rgb(134, 239, 172) else android.graphics.Color.rgb(203, 213, 225)
        )
    }

    private fun loadViewer() {
        // Copying and syncing run on the IO dispatcher while UI state and WebView calls stay on
        // the main thread. The coroutine is tied to the activity lifecycle.
        lifecycleScope.launch {
            try {
                val root = withContext(Dispatchers.IO) { copyWebAssetsToRuntime() }
                // The shared root must be set before any catalog is built, because
                // bundledFallbackCatalog checks it for a copied model.
                runtimeWebRoot = root
                assetLoader = buildAssetLoader(root)

                // The cached catalog is read even when online, though only the offline branch uses
                // it.
                val cachedCatalog = withContext(Dispatchers.IO) { loadCachedModelCatalog(root) }
                if (!isOnline()) {
                    // loadCachedModelCatalog already substitutes the bundled model when nothing
                    // valid is cached, so an empty result here means an overview selection matched
                    // nothing.
                    modelCatalog = cachedCatalog.ifEmpty {
                        if (hasOverviewSelection()) emptyList() else bundledFallbackCatalog()
                    }
                } else {
                    // Online, the catalog comes from the server sync, which itself falls back to
                    // the cached catalog if the model list cannot be fetched.
                    modelCatalog = withContext(Dispatchers.IO) { syncServerModels(root) }
                }
                // The bootstrap embeds modelCatalog, so it must be built after the catalog is
                // final and before the page loads.
                installViewerBootstrap()
                webView.loadUrl(localWebUrl("viewer.html"))
                hideProgress()
            } catch (e: Exception) {
                // Coroutine cancellation, for example when the activity is destroyed, is rethrown
                // rather than treated as a load failure.
                if (e is CancellationException) throw e
                Log.e(TAG, "Viewer load failed: ${e.message}")
                // The fallback loader serves only the APK assets, so the fallback model is taken
                // from there too.
                runtimeWebRoot = null
                // With runtimeWebRoot cleared, bundledFallbackCatalog points the model at the APK
                // asset path served by this loader.
                modelCatalog = if (hasOverviewSelection()) emptyList() else bundledFallbackCatalog()
                assetLoader = WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this@MainActivity))
                    .build()
                installViewerBootstrap()
                webView.loadUrl("$LOCAL_WEB_ORIGIN/assets/$ASSET_WEB_PATH")
                hideProgress()
            }
        }
    }

    /**
     * /runtime/ is served from the copied directory in internal storage and /assets/ straight from
     * the APK.
     */
    private fun buildAssetLoader(runtimeRoot: File) = WebViewAssetLoader.Builder()
        .addPathHandler("/runtime/", WebViewAssetLoader.InternalStoragePathHandler(this, runtimeRoot))
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
        .build()

    private fun installViewerBootstrap() {
        currentBootstrapScript = buildViewerBootstrapScript()
        legacyBootstrapReloaded = false
        // Where supported, the script is registered to run before page scripts on the local
        // origin. Otherwise onPageFinished falls back to the reload path.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            documentStartBootstrapSupported = true
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                currentBootstrapScript,
                setOf(LOCAL_WEB_ORIGIN)
            )
        } else {
            documentStartBootstrapSupported = false
        }
    }

    private fun buildViewerBootstrapScript(): String {
        val prefs = getSharedPreferences("moxing", MODE_PRIVATE)
        // A blank stored token puts the page into offline mode: no API base and a fixed
        // placeholder token.
        val currentToken = prefs.getString("token", "").orEmpty()
        val offline = currentToken.isBlank()

        // Every catalog entry is sent with local and nativeCached set, and missing region or
        // bounds lists become empty lists, so the page always receives arrays.
        val data = mapOf(
            "apiBase" to if (offline) "" else SERVER_BASE,
            "token" to (if (offline) "android-offline" else currentToken),
            "initialLoginCompleted" to true,
            "nativeControls" to true,
            "modelCatalogManaged" to true,
            "overviewProject" to overviewProject,
            "overviewBuilding" to overviewBuilding,
            "overviewModelId" to overviewModelId,
            "focusRectificationId" to focusRectificationId,
            "modelCatalog" to modelCatalog.map { model ->
                mapOf(
                    "id" to model.id,
                    "name" to model.name,
                    "project" to model.project,
                    "company" to model.company,
                    "building" to model.building,
                    "floor" to model.floor,
                    "version" to model.version,
                    "sha256" to model.sha256,
                    "url" to model.url,
                    "mobileOptimized" to model.mobileOptimized,
                    "mobileRegions" to (model.mobileRegions ?: emptyList<CachedModelRegion>()).map { region ->
                        mapOf(
                            "id" to region.id,
                            "label" to region.label,
                            "elementCount" to region.elementCount,
                            "bounds" to region.bounds,
                            "size" to region.size,
                            "sha256" to region.sha256,
                            "version" to region.version,
                            "downloadUrl" to region.downloadUrl
                        )
                    },
                    "mobileFullBounds" to (model.mobileFullBounds ?: emptyList<Double>()),
                    "local" to true,
                    "nativeCached" to true
                )
            }
        )

        // Gson's JSON output is inlined as a JavaScript object literal in the script below.
        val json = gson.toJson(data)
        // The script publishes the config, then adds webkit.messageHandlers shims for six names.
        // Each shim forwards a JSON string payload to the matching androidBridge method, and
        // failures are caught so page code keeps running. The config is also saved to
        // localStorage, which the legacy reload path depends on.
        return """
            (function() {
              window.MOXING_CONFIG = $json;
              window.webkit = window.webkit || {};
              window.webkit.messageHandlers = window.webkit.messageHandlers || {};
              var bridgeNames = ['nativeLog', 'qrMarker', 'qrDownload', 'qrSaveToGallery', 'qrDelete', 'nativeUI'];
              bridgeNames.forEach(function(name) {
                window.webkit.messageHandlers[name] = window.webkit.messageHandlers[name] || {
                  postMessage: function(payload) {
                    try {
                      if (!window.androidBridge || typeof window.androidBridge[name] !== 'function') return;
                      window.androidBridge[name](JSON.stringify(payload || {}));
                    } catch (error) {
                      try { console.warn('Android bridge failed: ' + name, error); } catch (_) {}
                    }
                  }
                };
              });
              try {
                localStorage.setItem('moxingchuli.android.bootstrap.v1', JSON.stringify(window.MOXING_CONFIG));
                if (window.MOXING_CONFIG.token) {
                  localStorage.setItem('moxingchuli.token', window.MOXING_CONFIG.token);
                }
                if (window.MOXING_CONFIG.user) {
                  localStorage.setItem('moxingchuli.user', JSON.stringify(window.MOXING_CONFIG.user));
                }
                if (window.MOXING_CONFIG.initialLoginCompleted) {
                  localStorage.setItem('moxingchuli.initial-login-completed', '1');
                }
              } catch(_) {}
            })();
        """.trimIndent()
    }

    private fun toggleARMode() {
        // Turning AR off only resets the flags and tells the page. Turning it on needs the camera
        // permission, and if that is missing the launcher's callback starts AR once granted.
        if (arModeEnabled) {
            arModeEnabled = false
            ARModeActivity.isActive = false
            webView.evaluateJavascript("window.viewerBridge?.setARMode(false);", null)
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                return
            }
            launchARMode()
        }
    }

    private fun launchARMode() {
        // The flag is set before launching, so an AR result later resets it and the page.
        arModeEnabled = true
        val intent = Intent(this, ARModeActivity::class.java).apply {
            putExtra("apiBase", SERVER_BASE)
            val prefs = getSharedPreferences("moxing", MODE_PRIVATE)
            putExtra("token", prefs.getString("token", ""))
            // If the bootstrap has not been built yet, for example when AR starts before the
            // viewer has loaded, a fresh one is generated for the AR activity.
            putExtra("bootstrapScript", currentBootstrapScript.ifBlank { buildViewerBootstrapScript() })
        }
        arResultLauncher.launch(intent)
    }

    // ---- Asset copy ----

    fun copyWebAssetsToRuntime(): File {
        // Runs on the IO dispatcher and recopies every listed path on each launch, overwriting
        // earlier copies. Files already in the runtime directory but absent from the assets stay
        // there.
        val runtimeDir = File(filesDir, "WebRuntime")
        if (!runtimeDir.exists()) runtimeDir.mkdirs()
        val assetsFiles = listOf(
            "Web/viewer.html",
            "Web/bim-agent.js",
            "Web/bim-agent.css",
            "Web/collection-agent.js",
            "Web/collection-agent.css",
            "Web/login.html",
            "Web/dashboard.html",
            "Web/dashboard.webmanifest",
            "Web/vendor",
            "Web/models",
            "Web/feedback"
        )
        for (assetPath in assetsFiles) {
            // The leading "Web/" is stripped, so for example "Web/models" lands in
            // WebRuntime/models, which is the layout the /runtime/ path handler serves.
            val dest = File(runtimeDir, assetPath.removePrefix("Web/"))
            copyAsset(assetPath, dest)
        }
        return runtimeDir
    }

    private fun copyAsset(assetPath: String, dest: File) {
        try {
            // assets.list gives an empty result for a plain file, so a path without children is
            // opened and copied as a file. A path that does not exist fails on open and is caught
            // below.
            val children = assets.list(assetPath)
            if (children.isNullOrEmpty()) {
                dest.parentFile?.mkdirs()
                assets.open(assetPath).use { input ->
                    FileOutputStream(dest).use { output ->
                        input.copyTo(output)
                    }
                }
            } else {
                // Directories are recreated and walked recursively, with each child copied under
                // the same relative name.
                if (!dest.exists()) dest.mkdirs()
                for (child in children) {
                    copyAsset("$assetPath/$child", File(dest, child))
                }
            }
        } catch (e: Exception) {
            // A failure skips only this path; the rest of the copy carries on.
            Log.w(TAG, "Asset copy skipped: $assetPath (${e.message})")
        }
    }

    // ---- Model sync ----

    fun syncServerModels(runtimeRoot: File): List<CachedModel> {
        // Fetches the model list, downloads models whose version changed or whose cached file
        // fails validation, and rebuilds the manifest. It returns only the current, validated
        // server models, and runs on the IO dispatcher.
        val modelsDir = File(runtimeRoot, "models")
        if (!modelsDir.exists()) modelsDir.mkdirs()
        val manifestFile = File(runtimeRoot, "model-manifest.json")
        val oldManifest = loadManifest(manifestFile)

        val prefs = getSharedPreferences("moxing", MODE_PRIVATE)
        val token = prefs.getString("token", "").orEmpty()

        val apiUrl = URL("$SERVER_BASE/api/models")
        val conn = apiUrl.openConnection() as HttpURLConnection
        // An empty stored token still produces a Bearer header with no value.
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000

        // Any failure reading or parsing the list, including an error status when the input stream
        // is read, returns the cached catalog and leaves the manifest untouched.
        val fetchedModels = try {
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = gson.fromJson(text, ServerModelListEnvelope::class.java)
            // Each entry is switched to its mobile file where one is offered, so size, hash,
            // version and URL below refer to that file.
            json.models.map { it.forMobile() }
        } catch (e: Exception) {
            Log.w(TAG, "Model sync failed: ${e.message}")
            return loadCachedModelCatalog(runtimeRoot)
        }

        // Overview filters apply before downloading, so in overview mode only the selected models
        // are fetched.
        val serverModels = filterOverviewServerModels(fetchedModels)
        // For example, a model cached at version "3" that the server lists at "4" is queued, and
        // so is a model whose version matches but whose file has the wrong size or hash.
        val toDownload = serverModels.filter { server ->
            val cached = oldManifest[server.id]
            val file = File(modelsDir, "${server.id}-${safeFileName(server.name)}")
            cached?.version != server.version || !isValidServerModelFile(server, file)
        }

        if (toDownload.isNotEmpty()) {
            showProgress("下载模型", 0f)
            for ((i, model) in toDownload.withIndex()) {
                // Progress is reported before each download, so three models show 0%, 33% and 66%
                // before the panel is hidden.
                val progress = i.toFloat() / toDownload.size
                showProgress("下载 ${model.name}", progress)
                // The download result is not used here because every file is validated again when
                // the manifest is rebuilt.
                downloadModel(model, modelsDir, token)
            }
            hideProgress()
        }

        val newManifest = serverModels.mapNotNull { server ->
            val file = File(modelsDir, "${server.id}-${safeFileName(server.name)}")
            if (!isValidServerModelFile(server, file)) {
                Log.w(TAG, "Skip invalid cached model: ${server.name}")
                val existing = oldManifest[server.id]
                // When the fresh file is unusable, the previous manifest entry is kept if its own
                // hash still matches the file on disk; otherwise the model drops out of the
                // catalog.
                if (existing != null && isValidCachedModel(existing, modelsDir)) {
                    return@mapNotNull existing
                }
                return@mapNotNull null
            }
            CachedModel(
                id = server.id,
                name = server.name,
                project = server.project,
                company = server.company,
                building = server.building,
                floor = server.floor,
                version = server.version,
                sha256 = server.sha256,
                url = localWebUrl("models/${server.id}-${safeFileName(server.name)}"),
                mobileOptimized = server.mobileOptimized,
                mobileRegions = (server.mobileRegions ?: emptyList()).map { region ->
                    CachedModelRegion(
                        id = region.id,
                        label = region.label.ifBlank { "${region.id}区" },
                        elementCount = region.elementCount,
                        bounds = region.bounds,
                        size = region.size,
                        sha256 = region.sha256,
                        version = region.version,
                        downloadUrl = if (region.id.equals("A", ignoreCase = true)) {
                            localWebUrl("models/${server.id}-${safeFileName(server.name)}")
                        } else {
                            region.downloadUrl
                        }
                    )
                },
                mobileFullBounds = server.mobileFullBounds
            )
        }

        // Entries for models the server did not return this time, including ones excluded by the
        // overview filters, are carried over. Every returned model's entry is replaced by its new
        // value or removed if it failed validation.
        val serverIds = serverModels.map { it.id }.toSet()
        val next = oldManifest.filterKeys { it !in serverIds }.toMutableMap()
        for (model in newManifest) next[model.id] = model
        saveManifest(next.values.toList(), manifestFile)

        return newManifest
    }

    /**
     * Reads the manifest and keeps the entries that match the overview filters and whose file is
     * still valid. The bundled model is returned only when none remain and no overview selection
     * is set.
     */
    fun loadCachedModelCatalog(runtimeRoot: File): List<CachedModel> {
        val modelsDir = File(runtimeRoot, "models")
        val manifest = loadManifest(File(runtimeRoot, "model-manifest.json"))
        val cached = filterOverviewCachedModels(manifest.values.toList()).filter { model -> isValidCachedModel(model, modelsDir) }
        return cached.ifEmpty {
            if (hasOverviewSelection()) emptyList() else bundledFallbackCatalog()
        }
    }

    /**
     * A blank filter value matches every model, so with no overview extras the list passes through
     * unchanged.
     */
    private fun filterOverviewServerModels(models: List<ServerModelInfo>): List<ServerModelInfo> {
        return models.filter { model ->
            (overviewModelId.isBlank() || model.id == overviewModelId) &&
                (overviewProject.isBlank() || model.project == overviewProject) &&
                (overviewBuilding.isBlank() || model.building == overviewBuilding)
        }
    }

    private fun filterOverviewCachedModels(models: List<CachedModel>): List<CachedModel> {
        return models.filter { model ->
            (overviewModelId.isBlank() || model.id == overviewModelId) &&
                (overviewProject.isBlank() || model.project == overviewProject) &&
                (overviewBuilding.isBlank() || model.building == overviewBuilding)
        }
    }

    private fun hasOverviewSelection(): Boolean =
        overviewProject.isNotBlank() || overviewBuilding.isNotBlank() || overviewModelId.isNotBlank()

    private fun bundledFallbackCatalog(): List<CachedModel> {
        // The copied model in the runtime directory is used when present; otherwise the URL falls
        // back to the APK asset path.
        val localModel = runtimeWebRoot?.let { File(it, "models/4.glb") }
        val url = if (localModel?.exists() == true) {
            localWebUrl("models/4.glb")
        } else {
            "$LOCAL_WEB_ORIGIN/assets/Web/models/4.glb"
        }
        return listOf(
            CachedModel(
                id = "4.glb",
                name = "4.glb",
                project = "",
                company = "",
                building = "默认楼栋",
                floor = "4",
                version = "",
                sha256 = "",
                url = url
            )
        )
    }

    private fun downloadModel(model: ServerModelInfo, dir: File, token: String): Boolean {
        // Downloads into a ".download" temp file, validates it, and only then replaces the real
        // file. A failure therefore leaves any existing cached file as it was, and the method
        // returns false after logging.
        return try {
            val fileName = "${model.id}-${safeFileName(model.name)}"
            val file = File(dir, fileName)
            val tempFile = File(dir, "$fileName.download")
            if (tempFile.exists()) tempFile.delete()
            // The server's downloadUrl is a path that is appended to the server base.
            val url = URL("$SERVER_BASE${model.downloadUrl}")
            val conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 30000
            // The connect timeout is 30 s, while each read may wait up to an hour to allow for
            // large model files.
            conn.readTimeout = 3600000
            // A status outside 200 to 299 is treated as a failure before any bytes are written.
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")

            conn.inputStream.use { input ->
                FileOutputStream(tempFile).use { output -> input.copyTo(output) }
            }
            if (!isValidServerModelFile(model, tempFile)) {
                tempFile.delete()
                throw IllegalStateException("downloaded file validation failed")
            }
            // The target is deleted first because File.renameTo behaviour when the target exists
            // depends on the platform.
            if (file.exists()) file.delete()
            if (!tempFile.renameTo(file)) throw IllegalStateException("rename failed")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Model download failed: ${model.name} - ${e.message}")
            false
        }
    }

    private fun isValidCachedModel(model: CachedModel, dir: File): Boolean {
        val file = File(dir, "${model.id}-${safeFileName(model.name)}")
        // A cached file must exist and be non-empty; a blank hash in the entry accepts any such
        // file.
        if (!file.exists() || file.length() <= 0) return false
        return model.sha256.isBlank() || fileSha256(file).equals(model.sha256, ignoreCase = true)
    }

    private fun isValidServerModelFile(model: ServerModelInfo, file: File): Boolean {
        if (!file.exists() || file.length() <= 0) return false
        // A size of 0 or less skips the length check, and a blank hash skips the hash check, so a
        // model with neither only needs a non-empty file.
        if (model.size > 0 && file.length() != model.size) return false
        return model.sha256.isBlank() || fileSha256(file).equals(model.sha256, ignoreCase = true)
    }

    /**
     * Hashes are cached under path, length and modification time, so a rewritten file normally
     * gets a new key. The map is cleared wholesale when it reaches 16 entries.
     */
    private val fileSha256Cache = mutableMapOf<String, String>()

    private fun fileSha256(file: File): String {
        val cacheKey = "${file.absolutePath}:${file.length()}:${file.lastModified()}"
        fileSha256Cache[cacheKey]?.let { return it }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read: Int
            // Streams the file through the digest in 8 KB chunks; read returns -1 at end of
            // stream, which ends the loop.
            while (input.read(buffer).also { read = it } > 0) digest.update(buffer, 0, read)
        }
        // The hash is produced as lowercase hex, and the callers compare it ignoring case.
        val result = digest.digest().joinToString("") { "%02x".format(it) }
        if (fileSha256Cache.size >= 16) fileSha256Cache.clear()
        fileSha256Cache[cacheKey] = result
        return result
    }

    private fun loadManifest(file: File): Map<String, CachedModel> {
        return try {
            val json = file.readText()
            val list = gson.fromJson<List<CachedModel>>(json, object : com.google.gson.reflect.TypeToken<List<CachedModel>>() {}.type)
            // A missing or unparsable manifest yields an empty map; with duplicate ids,
            // associateBy keeps the last entry.
            list.associateBy { it.id }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun saveManifest(models: List<CachedModel>, file: File) {
        // The whole manifest is rewritten from the list each time.
        file.writeText(gson.toJson(models))
    }

    /**
     * Every character outside ASCII letters, digits, dot, hyphen and underscore becomes "_", so
     * "Tower A.glb" becomes "Tower_A.glb" and "a/b" becomes "a_b".
     */
    private fun safeFileName(name: String): String = name.replace(Regex("[^a-zA-Z0-9.\\-_]"), "_")

    private fun showProgress(title: String, progress: Float) {
        // Posted to the UI thread because the sync calls it from the IO dispatcher; a progress of
        // 0.333 shows as 33%.
        runOnUiThread {
            progressTitle.text = title
            progressPercent.text = "${(progress * 100).toInt()}%"
            progressBar.progress = (progress * 100).toInt()
            progressPanel.visibility = View.VISIBLE
        }
    }

    private fun hideProgress() {
        runOnUiThread { progressPanel.visibility = View.GONE }
    }

    // ---- Permission launchers ----

    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchARMode()
    }

    /**
     * The pending request is taken and cleared before being answered, so it is granted or denied
     * exactly once. A null pending request is ignored.
     */
    private val audioPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = pendingAudioWebRequest
        pendingAudioWebRequest = null
        if (granted) {
            request?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        } else {
            request?.deny()
        }
    }

    private val webFileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = pendingFilePathCallback
        pendingFilePathCallback = null
        val cameraUri = pendingCameraImageUri
        pendingCameraImageUri = null
        if (callback == null) return@registerForActivityResult
        // On RESULT_OK a returned data URI wins; with none, as when the camera writes to
        // EXTRA_OUTPUT, the camera file URI is used. Cancellation answers null.
        val dataUri = if (result.resultCode == RESULT_OK) result.data?.data ?: cameraUri else null
        if (dataUri != null) {
            callback.onReceiveValue(arrayOf(dataUri))
        } else {
            callback.onReceiveValue(null)
        }
    }

    /**
     * Any AR result, including cancellation, leaves AR off both natively and in the page.
     */
    private val arResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
        arModeEnabled = false
        ARModeActivity.isActive = false
        webView.evaluateJavascript("window.viewerBridge?.setARMode(false);", null)
    }

    // ---- Lifecycle ----

    override fun onDestroy() {
        // The bridge is shut down before the activity is torn down, and the WebView is destroyed
        // last.
        bridge.shutdown()
        super.onDestroy()
        webView.destroy()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the badge, since connectivity may have changed while the activity was in the
        // background.
        updateOverviewNetworkState()
    }

    override fun onBackPressed() {
        // Asks the page first through handleAndroidBack. If it returns truthy, the page handled
        // back. The settled flag ensures only one of the JavaScript callback or the 400 ms
        // fallback acts, so a slow or unresponsive page still gets native back.
        if (isFinishing || webViewBackProbeBusy) return
        webViewBackProbeBusy = true
        val handler = Handler(mainLooper)
        var settled = false
        val fallback = Runnable {
            if (settled) return@Runnable
            settled = true
            webViewBackProbeBusy = false
            performNativeBack()
        }
        handler.postDelayed(fallback, 400)
        webView.evaluateJavascript(
            "(function(){try{return (window.handleAndroidBack && window.handleAndroidBack()) ? 'handled' : 'pass';}catch(e){return 'pass';}})()"
        ) { result ->
            if (settled) return@evaluateJavascript
            settled = true
            webViewBackProbeBusy = false
            handler.removeCallbacks(fallback)
            // evaluateJavascript returns the value JSON-encoded, for example "\"handled\"" with
            // quotes, hence contains rather than equals.
            if (result?.contains("handled") == true) return@evaluateJavascript
            performNativeBack()
        }
    }

    fun performNativeBack() {
        // Launched with returnToDashboard, back always closes the viewer; otherwise the default
        // back behaviour applies.
        if (returnToDashboard) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the page recompute its viewport sizing after a configuration change.
        webView.evaluateJavascript("window.updateViewerViewportVars?.();", null)
    }

    // ---- Data classes ----

    data class CachedModel(
        val id: String, val name: String, val project: String,
        val company: String, val building: String, val floor: String,
        val version: String, val sha256: String, val url: String,
        val mobileOptimized: Boolean = false,
        val mobileRegions: List<CachedModelRegion>? = null,
        val mobileFullBounds: List<Double>? = null
    )

    /**
     * Region data as stored in the manifest and passed to the page, copied from the server region
     * with a generated label when the server's label is blank.
     */
    data class CachedModelRegion(
        val id: String, val label: String, val elementCount: Int,
        val bounds: List<Double>, val size: Long,
        val sha256: String, val version: String, val downloadUrl: String
    )

    /**
     * Matches the server's model-list response, an object holding a models array.
     */
    data class ServerModelListEnvelope(val models: List<ServerModelInfo>)

    /**
     * Every field has a default so a partial region from the server still maps.
     */
    data class ServerModelRegion(
        val id: String = "", val label: String = "", val elementCount: Int = 0,
        val bounds: List<Double> = emptyList(), val size: Long = 0,
        val sha256: String = "", val version: String = "", val downloadUrl: String = ""
    )

    data class ServerModelInfo(
        val id: String, val name: String, val project: String,
        val company: String, val building: String, val floor: String,
        val size: Long, val sha256: String, val version: String,
        val updatedAt: String, val downloadUrl: String,
        val mobileOptimized: Boolean = false,
        val mobileSize: Long? = null, val mobileSha256: String? = null,
        val mobileVersion: String? = null, val mobileDownloadUrl: String? = null,
        val mobileRegions: List<ServerModelRegion>? = null,
        val mobileFullBounds: List<Double>? = null
    ) {
        // Picks the file the phone should download. Example: mobileOptimized with a first region
        // sized 5 MB yields that region's size, hash, version and URL. Without regions but with
        // mobileSize 8 MB and a mobile URL, the mobile fields are used, and a blank mobile hash or
        // version falls back to the full model's.
        fun forMobile(): ServerModelInfo {
            val region = mobileRegions?.firstOrNull()
            if (mobileOptimized && region != null) {
                return copy(
                    size = region.size,
                    sha256 = region.sha256,
                    version = region.version,
                    downloadUrl = region.downloadUrl
                )
            }
            if (mobileOptimized && (mobileSize ?: 0L) > 0L && !mobileDownloadUrl.isNullOrBlank()) {
                return copy(
                    size = mobileSize ?: size,
                    sha256 = mobileSha256.orEmpty().ifBlank { sha256 },
                    version = mobileVersion.orEmpty().ifBlank { version },
                    downloadUrl = mobileDownloadUrl
                )
            }
            // A model that is not mobile optimized, or has no usable mobile file, is returned
            // unchanged.
            return this
        }
    }

    companion object {
        const val EXTRA_AUTO_ENTER_AR = "autoEnterAR"
        const val EXTRA_RETURN_TO_DASHBOARD = "returnToDashboard"
        const val EXTRA_MODEL_OVERVIEW_MODE = "modelOverviewMode"
        const val EXTRA_OVERVIEW_PROJECT = "overviewProject"
        const val EXTRA_OVERVIEW_BUILDING = "overviewBuilding"
        const val EXTRA_OVERVIEW_MODEL_ID = "overviewModelId"
        const val EXTRA_FOCUS_RECTIFICATION_ID = "focusRectificationId"
        private const val TAG = "MainActivity"
        private const val SERVER_BASE = "https://models.example"
        private const val LOCAL_WEB_ORIGIN = "https://appassets.androidplatform.net"
        private const val ASSET_WEB_PATH = "Web/viewer.html"

        /** Directory the web assets were copied to, once the viewer has loaded. */
        var runtimeWebRoot: File? = null

        fun fileUrl(file: File): String = Uri.fromFile(file).toString()
        /**
         * Leading slashes are trimmed, so both "models/a.glb" and "/models/a.glb" map to the local
         * origin's /runtime/models/a.glb.
         */
        fun localWebUrl(relativePath: String): String = "$LOCAL_WEB_ORIGIN/runtime/${relativePath.trimStart('/')}"
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(12) gives 33.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun isOnline(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        // Counts as online only when the active network both offers internet and has been
        // validated by the system.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
