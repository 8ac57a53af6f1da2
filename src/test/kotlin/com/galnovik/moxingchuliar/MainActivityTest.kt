/*
 * Runs the viewer activity under Robolectric and drives it from the outside: it opens it from the
 * dashboard or with an overview intent, fires the WebView's page-finished callback and reads the
 * config script that gets injected. It then calls the page's JavaScript bridge directly and checks
 * what follows, such as started activities, files written, permission requests and scripts sent
 * back. Network state is faked through ConnectivityManager's shadow. RecordingWebView keeps every
 * evaluated script, so tests can look at the whole sequence and answer callbacks by hand. QR
 * markers live in a shared registry that is cleared after each test.
 */
package com.galnovik.moxingchuliar

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView

/**
 * The RecordingWebView shadow has to be installed here, because scripts(), evaluated() and
 * pageConfig() all read what it records.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {

    @Before
    fun setUp() {
        Stub.start()
        // Offline is the default, so a test only takes the download path after it calls
        // setOnline(true).
        setOnline(false)
    }

    @After
    fun tearDown() = QRMarkerRegistry.clear()

    @Test
    fun theViewerOpenedFromTheDashboardSyncsTheBuildingsModelsAndInjectsTheConfig() {
        setOnline(true)
        val dashboard = startLoggedIn().get()
        // Index 1 is clicked next, so at least two view buttons must be shown before the click.
        waitFor { dashboard.window.decorView.texts().count { it == "查看" } >= 2 }
        dashboard.click("查看", 1) // 滨江花园 / 1号楼: models m1 and m2
        val intent = shadowOf(dashboard).nextStartedActivity
        assertEquals("1号楼", intent.getStringExtra(MainActivity.EXTRA_OVERVIEW_BUILDING))
        val viewer = startViewer(intent)
        val activity = viewer.get()
        val runtime = File(activity.filesDir, "WebRuntime")
        assertTrue(File(runtime, "viewer.html").isFile)
        assertTrue(shadowOf(activity.web).lastLoadedUrl.endsWith("/runtime/viewer.html"))
        // 4.glb is the bundled model, copied to the runtime folder separately. Synced files are
        // named with the model id before the first '-', which is what the next assert compares.
        val models = File(runtime, "models").listFiles()!!.filter { it.name != "4.glb" }.sortedBy { it.name }
        assertEquals(listOf("m1", "m2"), models.map { it.name.substringBefore('-') })
        assertTrue(File(runtime, "model-manifest.json").readText().contains("\"m2\""))

        // No document-start scripts here: the first load stores the config and reloads the page.
        val config = activity.pageConfig()
        assertTrue(activity.web.scripts().last().endsWith("window.location.replace(window.location.href);"))
        assertEquals(listOf("m1", "m2"), config.modelIds())
        assertEquals(activity.getSharedPreferences("moxing", Context.MODE_PRIVATE).getString("token", null), config.getString("token"))
        // The catalog points at the local web URL of the first synced file, not at a remote
        // address.
        assertEquals(MainActivity.localWebUrl("models/${models[0].name}"), config.getJSONArray("modelCatalog").getJSONObject(0).getString("url"))

        // A second start finds the files valid and downloads nothing.
        models.forEach { it.setLastModified(1_000_000L) }
        // The first controller is fully destroyed before the second start, so the second run goes
        // through setup again.
        viewer.pause().stop().destroy()
        val again = startViewer(intent).get()
        assertEquals(listOf("m1", "m2"), again.pageConfig().modelIds())
        // Because the timestamps were set to 1_000_000 before the restart and are still unchanged,
        // no model file was rewritten.
        assertTrue(models.all { it.lastModified() == 1_000_000L })
    }

    @Test
    fun aTamperedModelIsLeftOutAndOfflineStartsUseTheCacheElseTheBundledModel() {
        // Nobody is logged in and the network is offline, so the catalog can only hold the bundled
        // model.
        val fresh = startViewer(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        val config = fresh.get().pageConfig()
        assertEquals(listOf("4.glb"), config.modelIds())
        assertEquals(MainActivity.localWebUrl("models/4.glb"), config.getJSONArray("modelCatalog").getJSONObject(0).getString("url"))
        // The runtime copy must match the APK asset byte for byte.
        assertArrayEquals(fresh.get().assets.open("Web/models/4.glb").readBytes(), File(fresh.get().filesDir, "WebRuntime/models/4.glb").readBytes())
        fresh.pause().stop().destroy()

        setOnline(true)
        startLoggedIn()
        // Only m1's download is tampered with, so m2 still passes and m1 drops out of the catalog.
        Stub.tamper("/api/models/m1/file")
        val intent = viewerIntent("滨江花园", "1号楼")
        val online = startViewer(intent)
        assertEquals(listOf("m2"), online.get().pageConfig().modelIds())
        // The tampered m1 file is not kept on disk, while the bundled 4.glb from the first start
        // remains.
        assertEquals(listOf("4.glb", "m2"), File(online.get().filesDir, "WebRuntime/models").list()!!.map { it.substringBefore('-') }.sorted())
        online.pause().stop().destroy()

        setOnline(false)
        // Offline with a cached m2, the viewer uses the cache instead of falling back to 4.glb.
        assertEquals(listOf("m2"), startViewer(intent).get().pageConfig().modelIds())
    }

    @Test
    fun overviewModeKeepsOnlyTheChosenModelAndShowsTheNetworkBadge() {
        setOnline(true)
        startLoggedIn()
        // The third argument makes m2 the overview model, so the catalog narrows to it alone.
        val viewer = startViewer(viewerIntent("滨江花园", "1号楼", "m2"))
        val activity = viewer.get()
        val config = activity.pageConfig()
        assertEquals(listOf("m2"), config.modelIds())
        assertEquals("m2", config.getString("overviewModelId"))
        activity.pageConfig() // the reloaded page gets the config, then the overview style
        assertTrue(activity.web.scripts().last().contains("android-model-overview"))
        // The network badge is the only TextView whose text starts with the dot.
        val badge = activity.window.decorView.allViews().filterIsInstance<TextView>().single { it.text.startsWith("●") }
        assertEquals("● 在线", badge.text.toString())
        setOnline(false)
        // Pausing and resuming makes the badge read the network state again.
        viewer.pause().resume()
        assertEquals("● 离线", badge.text.toString())
    }

    @Test
    fun qrMarkersFromThePageAreRegisteredPrewarmedAndDeleted() {
        val activity = startViewer(viewerIntent("滨江花园", "1号楼")).get()
        // nanoTime keeps the id unique, because the registry and the AR holder are shared by other
        // tests.
        val id = "qr-${System.nanoTime()}"
        // An earlier build of other markers is still running when the page's marker arrives.
        val gate = CountDownLatch(1)
        val held = mapOf("held-$id" to QRMarkerMetadata("held-$id", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0.1f, FloatArray(16), FloatArray(3), 1f))
        HuaweiARHolder.prepare(activity, object : AbstractMap<String, QRMarkerMetadata>() {
            // Only a thread without a Looper blocks on the gate, that is, the background build.
            // The main thread can still read the entries, so the bridge call below lands while
            // that build is stalled.
            override val entries get() = held.entries.also { if (Looper.myLooper() == null) gate.await() }
        })
        // The values 1..16 are all distinct, so any transposition or reordering of the matrix
        // fails the assert.
        val local = FloatArray(16) { it + 1f }
        // Payload key l maps to localMatrix, o to modelAROffset and sc to modelScale.
        // physicalSizeMeters becomes physicalWidthMeters.
        activity.bridge.qrMarker(JSONObject()
            .put("id", id).put("dataURL", pngDataUrl()).put("physicalSizeMeters", 0.2)
            .put("payload", JSONObject().put("l", JSONArray(local.toList())).put("o", JSONArray(listOf(1.5, 0, -2))).put("sc", 2.5))
            .toString())
        val marker = QRMarkerRegistry.get(id)!!
        assertArrayEquals(local, marker.localMatrix, 0f)
        assertArrayEquals(floatArrayOf(1.5f, 0f, -2f), marker.modelAROffset, 0f)
        assertEquals(2.5f, marker.modelScale)
        assertEquals(0.2f, marker.physicalWidthMeters)
        gate.countDown()
        // Once the gate opens, the stalled build finishes. A later build must then index the
        // page's marker, and its signature must match the registry's current contents.
        waitFor { HuaweiARHolder.indexToId.containsValue(id) }
        assertEquals(HuaweiARHolder.signatureOf(QRMarkerRegistry.getAll()), HuaweiARHolder.signature)

        activity.bridge.qrDelete(JSONObject().put("id", id).toString())
        // Deleting through the bridge removes the marker from the registry at once.
        assertNull(QRMarkerRegistry.get(id))
    }

    @Test
    fun qrCodesAreSharedThroughAChooserAndSavedToTheGallery() {
        val activity = startViewer(viewerIntent("滨江花园", "1号楼")).get()
        val dataUrl = pngDataUrl()
        activity.bridge.qrDownload(JSONObject().put("dataURL", dataUrl).put("filename", "a/qr.png").toString())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The slash in "a/qr.png" turns into '-', so the shared file stays directly in the
        // provider's cache root.
        assertEquals(Uri.parse("content://com.galnovik.moxingchuliar.fileprovider/cache/a-qr.png"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        val resolver = shadowOf(activity.contentResolver)
        // Robolectric's media provider gives the first image id 1; the bytes are caught there, as
        // its own file descriptors would need java.io opened to the JVM.
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written)
        // With an empty dataURL, nothing is inserted and no toast is shown.
        activity.bridge.qrSaveToGallery(JSONObject().put("dataURL", "").toString())
        assertTrue(resolver.insertStatements.isEmpty())
        assertNull(latestToast())
        activity.bridge.qrSaveToGallery(JSONObject().put("dataURL", dataUrl).put("filename", "qr.png").toString())
        assertArrayEquals(Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT), written.toByteArray())
        // A single insert is made, and it files the image under Pictures with the app's folder
        // name.
        assertEquals("Pictures/模型投射", resolver.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("二维码已保存到图库", latestToast())
    }

    @Test
    fun thePageOpensMediaReadsTheARStateSpeaksAndNavigatesBack() {
        val activity = startViewer(viewerIntent("滨江花园", "1号楼")).get()
        val bridge = activity.bridge
        // A javascript: URL is ignored. Only the HTTPS one below starts MediaActivity.
        bridge.openMedia("javascript:alert(1)")
        bridge.openMedia(" HTTPS://media.example/a.mp4 ")
        idle()
        val media = shadowOf(activity).nextStartedActivity
        assertEquals(MediaActivity::class.java.name, media.component!!.className)
        // Surrounding spaces are trimmed, but the upper-case scheme is passed on as it is.
        assertEquals("HTTPS://media.example/a.mp4", media.getStringExtra("mediaUrl"))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertFalse(JSONObject(bridge.getARState()).getBoolean("arMode"))

        // Speech waits for the TTS engine to report SUCCESS, and the text is trimmed before it is
        // spoken.
        bridge.speakText("  你好  ")
        idle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        assertEquals("你好", tts.lastSpokenText)

        // When navigateBack and toggleAR arrive together, the activity finishes without asking for
        // the camera.
        bridge.nativeUI("""{"navigateBack":true,"toggleAR":true}""")
        idle()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun toggleARAsksForTheCameraThenStartsARAndTurnsItOffOnReturn() {
        setOnline(true)
        startLoggedIn()
        val activity = startViewer(viewerIntent("滨江花园", "1号楼")).get()
        activity.bridge.nativeUI("""{"toggleAR":true}""")
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // Robolectric sends the permission dialog as an activity started for a result.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The grant is given to both the shadow application and the callback, since either may be
        // checked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val ar = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ARModeActivity::class.java.name, ar.component!!.className)
        assertEquals("https://models.example", ar.getStringExtra("apiBase"))
        val token = activity.getSharedPreferences("moxing", Context.MODE_PRIVATE).getString("token", "")!!
        assertTrue(token.isNotBlank())
        assertEquals(token, ar.getStringExtra("token"))
        // The AR activity gets the same token twice: as an extra and inside the config of its
        // bootstrap script.
        assertEquals(token, configOf(ar.getStringExtra("bootstrapScript")!!).getString("token"))

        shadowOf(activity).receiveResult(ar, Activity.RESULT_CANCELED, null)
        // Coming back from AR with any result, cancel included, switches the page's AR mode off.
        assertEquals("window.viewerBridge?.setARMode(false);", activity.web.scripts().last())
    }

    @Test
    fun backAsksThePageFirstThenFallsBackToTheDashboard() {
        val activity = startViewer(viewerIntent("滨江花园", "1号楼")).get()
        activity.onBackPressed()
        // Back first evaluates a probe script and waits for its callback.
        val (probe, answer) = activity.web.evaluated().last()
        assertTrue(probe.contains("window.handleAndroidBack"))
        // The callback value is JSON, so "handled" arrives quoted. The activity must still be open
        // a second later.
        answer!!.onReceiveValue("\"handled\"")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(activity.isFinishing)

        activity.onBackPressed() // the page never answers
        // The fallback fires at exactly 400 ms: at 399 ms the activity is still open, and at 400
        // ms it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thePagesPhotoChooserAndMicrophoneRequestAreAnswered() {
        val activity = startViewer(viewerIntent("滨江花园", "1号楼")).get()
        val chrome = shadowOf(activity.web).webChromeClient
        var picked: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { picked = it }

        // The first chooser request gets a gallery pick back through the result's data URI.
        chrome.onShowFileChooser(activity.web, callback, null)
        val gallery = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, gallery.action)
        val image = Uri.parse("content://media/external/images/media/3")
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(image, picked!!.single())

        chrome.onShowFileChooser(activity.web, callback, null)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        // On the second request, the camera intent sits in EXTRA_INITIAL_INTENTS with a
        // FileProvider output URI. A RESULT_OK carrying no data hands back that URI.
        val photo = (camera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent)
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.galnovik.moxingchuliar.fileprovider", photo.authority)
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(photo, picked!!.single())

        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        // The microphone is asked for only when the origin is the app's local asset host, and then
        // RECORD_AUDIO is requested.
        val local = FakePermissionRequest("https://appassets.androidplatform.net", audio)
        chrome.onPermissionRequest(local)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(audio), local.granted)

        val remote = FakePermissionRequest("https://media.example", audio)
        val camOnly = FakePermissionRequest("https://appassets.androidplatform.net", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        listOf(remote, camOnly).forEach { chrome.onPermissionRequest(it) }
        // A remote origin, or a request for video alone, is denied and never granted.
        assertTrue(remote.denied && camOnly.denied && remote.granted == null && camOnly.granted == null)
    }

    /**
     * An empty modelId means no overview model is chosen, so the whole building is kept.
     */
    private fun viewerIntent(project: String, building: String, modelId: String = "") =
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_MODEL_OVERVIEW_MODE, true)
            .putExtra(MainActivity.EXTRA_OVERVIEW_PROJECT, project)
            .putExtra(MainActivity.EXTRA_OVERVIEW_BUILDING, building)
            .putExtra(MainActivity.EXTRA_OVERVIEW_MODEL_ID, modelId)
            .putExtra(MainActivity.EXTRA_RETURN_TO_DASHBOARD, true)

    private fun MainActivity.pageConfig(): JSONObject {
        // The page-finished callback is fired by hand, and each call simulates one page load.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        return configOf(web.scripts().last { it.contains("window.MOXING_CONFIG") })
    }

    /**
     * The JSON is cut out between "window.MOXING_CONFIG = " and the first ";\n" after it.
     */
    private fun configOf(script: String) = JSONObject(script.substringAfter("window.MOXING_CONFIG = ").substringBefore(";\n"))

    private fun JSONObject.modelIds() = getJSONArray("modelCatalog").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

    private fun pngDataUrl(): String {
        val out = ByteArrayOutputStream()
        // A 24x24 PNG encoded with NO_WRAP, so the data URL holds no line breaks.
        Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Records whether the page's permission request was granted, and with which resources, or
     * denied.
     */
    private class FakePermissionRequest(private val origin: String, private vararg val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources(): Array<String> = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }
}

// ---- Shared with ARModeActivityTest ----

/** ShadowWebView keeps only the last script; this keeps every script with its callback. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Each script is kept with its callback, so tests can answer a probe after the fact.
     */
    val evaluated = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        evaluated += script to callback
        // The call is passed on so ShadowWebView's own behaviour stays in place.
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Returns a copy, so later evaluations do not change a list a test already holds.
 */
fun WebView.evaluated(): List<Pair<String, ValueCallback<String>?>> = Shadow.extract<RecordingWebView>(this).evaluated.toList()

fun WebView.scripts(): List<String> = evaluated().map { it.first }

/**
 * single() fails unless the activity has exactly one WebView.
 */
val Activity.web: WebView get() = window.decorView.allViews().filterIsInstance<WebView>().single()

val Activity.bridge: WebViewBridge get() = shadowOf(web).getJavascriptInterface(WebViewBridge.BRIDGE_NAME) as WebViewBridge

/** MainActivity.isOnline() wants an active network with INTERNET and VALIDATED. */
fun setOnline(online: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // With no capabilities added, the network counts as offline.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    // The capabilities are set on whatever network is active at the time of the call.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** Starts the viewer and waits until it has loaded its page. */
fun startViewer(intent: Intent): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    waitFor { shadowOf(controller.get().web).lastLoadedUrl }
    return controller
}
