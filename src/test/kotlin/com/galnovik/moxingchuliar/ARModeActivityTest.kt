/*
 * Robolectric tests for ARModeActivity, opened as the viewer opens it: MainActivity gets toggleAR
 * with the camera permission granted, and the intent it starts for a result builds the AR
 * activity. Tests read the private ARCore session and the GLSurfaceView renderer by reflection,
 * call the renderer themselves, and then inspect the scripts evaluated in the web view. The
 * HeldImageDatabase shadow blocks each augmented image database build on a latch, so one build can
 * be held while another model refresh arrives. tearDown destroys every started controller and
 * resets the ArCoreApk availability and the marker registry, which all tests share.
 */
package com.galnovik.moxingchuliar

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.Looper
import android.util.Base64
import com.google.ar.core.ArCoreApk
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Config as ArConfig
import com.google.ar.core.Pose
import com.google.ar.core.Session
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, HeldImageDatabase::class])
class ARModeActivityTest {

    @Before
    fun setUp() {
        Stub.start()
        setOnline(false)
    }

    /**
     * Holds every controller that startAR builds, including ones that were only created, so
     * tearDown can take each one down.
     */
    private val started = mutableListOf<ActivityController<ARModeActivity>>()

    @After
    fun tearDown() {
        started.forEach { it.pause().stop().destroy() } // also clears ARModeActivity.isActive
        // Tests set the ArCoreApk availability directly, so it is put back to installed to keep
        // one test's setting out of the next.
        ArCoreApk.getInstance().availability = ArCoreApk.Availability.SUPPORTED_INSTALLED
        QRMarkerRegistry.clear()
    }

    @Test
    fun arStartsTheCameraSessionWithTheViewerPageLaidOverIt() {
        val activity = startAR().get()
        val session = activity.session!!
        assertEquals(ArConfig.PlaneFindingMode.HORIZONTAL_AND_VERTICAL, session.config.planeFindingMode)
        assertTrue(ARModeActivity.isActive)
        val views = activity.window.decorView.allViews()
        // The camera surface must come earlier in the view list than the web view, which is the
        // order that lays the page over it.
        assertTrue(views.indexOfFirst { it is GLSurfaceView } < views.indexOf(activity.web))
        assertTrue(shadowOf(activity.web).lastLoadedUrl.endsWith("/runtime/viewer.html"))
        // onPageFinished is fired by hand, and after it the last evaluated script must switch the
        // page into AR mode.
        activity.pageFinished()
        assertTrue(activity.web.scripts().last().contains("window.viewerBridge?.setARMode(true);"))
    }

    @Test
    fun arcoreIsInstalledOnRequestAndAnUnsupportedDeviceIsTurnedAway() {
        ArCoreApk.getInstance().availability = ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED
        // Created but not started while ARCore is missing, so no session exists yet; start and
        // resume, once availability reads installed, create it without finishing the activity.
        val installing = startAR(setup = false).create()
        assertNull(installing.get().session)
        ArCoreApk.getInstance().availability = ArCoreApk.Availability.SUPPORTED_INSTALLED
        installing.start().resume()
        assertTrue(installing.get().session != null && !installing.get().isFinishing)

        ArCoreApk.getInstance().availability = ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE
        val refused = startAR().get()
        assertEquals(refused.getString(R.string.arcore_required), latestToast())
        assertTrue(refused.isFinishing)
        assertNull(refused.session)
    }

    @Test
    fun aSessionMadeByTheAvailabilityRetryAfterResumeSendsFrames() {
        // UNKNOWN_CHECKING at setup leaves the session null; once availability turns installed,
        // 200 ms of main-looper time is enough for the retry to create the session.
        ArCoreApk.getInstance().availability = ArCoreApk.Availability.UNKNOWN_CHECKING
        val activity = startAR().get()
        activity.pageFinished()
        assertNull(activity.session)
        ArCoreApk.getInstance().availability = ArCoreApk.Availability.SUPPORTED_INSTALLED
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val renderer = activity.renderer
        // The renderer is called by hand: create the surface, size it 64x48 and draw one frame;
        // idle() then lets that frame's updateARFrame script reach the web view.
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 64, 48)
        renderer.onDrawFrame(null)
        idle()
        assertTrue(activity.web.scripts().any { it.startsWith("window.viewerBridge?.updateARFrame(") })
    }

    @Test
    fun aDetectedMarkerPlacesTheModelAndEachFrameCarriesTheCameraAndAnchor() {
        val activity = startAR().get()
        activity.pageFinished()
        // Local frame of the marker in the model: 90 degrees about Z, then moved by (1, 2, 3).
        val local = floatArrayOf(0f, 1f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 1f, 2f, 3f, 1f)
        // qr1 is registered with the local frame above, and of its arguments only that frame
        // enters the expected placement below.
        QRMarkerRegistry.register("qr1", QRMarkerMetadata("qr1", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888), 0.15f, local, FloatArray(3), 1f))
        // A closed gate makes the next image database constructor block until countDown is called.
        HeldImageDatabase.gate = CountDownLatch(1)
        activity.bridge.nativeUI("""{"viewerModelReady":true}""")
        val session = activity.session!!
        // At 179 ms no database is on the config yet; one more millisecond brings the looper to
        // 180 ms, where the test expects the build to start and block on the gate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(179))
        assertNull(session.config.augmentedImageDatabase)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        // A model refresh with another marker arrives while that build is held; it is built next.
        QRMarkerRegistry.register("qr2", QRMarkerMetadata("qr2", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888), 0.15f, local, FloatArray(3), 1f))
        // This second viewerModelReady arrives while the first build is still held at the gate.
        activity.bridge.nativeUI("""{"viewerModelReady":true}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180))
        HeldImageDatabase.gate.countDown()
        // Each poll idles another 180 ms, and it yields null while no database is configured and
        // false until that database contains qr2.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180)); session.config.augmentedImageDatabase?.indexOf("qr2")?.let { it >= 0 } }

        val renderer = activity.renderer
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 720, 1280)
        // The camera sees the marker 1.5 m ahead, turned 90 degrees about Y.
        val h = sqrt(0.5f)
        session.showMarker("qr1", Pose(floatArrayOf(0.2f, -0.1f, -1.5f), floatArrayOf(0f, h, 0f, h)))
        renderer.onDrawFrame(null)
        idle()

        // The seen marker pose as a column-major matrix: the columns (0,0,-1), (0,1,0) and (1,0,0)
        // are the 90° turn about Y, and the last column holds the translation (0.2, -0.1, -1.5).
        val image = floatArrayOf(0f, 0f, -1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 0f, 0.2f, -0.1f, -1.5f, 1f)
        // A 90° turn about X: the y axis goes to z and z goes to -y.
        val qrFromImage = floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f)
        // The model pose is the marker pose times the inverse of the marker's local frame, so the
        // marker's place in the model lands on the marker that was seen.
        val expected = times(times(image, qrFromImage), rigidInverse(local))
        val scripts = activity.web.scripts()
        val placed = scripts.single { it.startsWith("window.viewerBridge?.placeModelDirect(") }
        assertArrayEquals(expected, numbers(JSONArray(placed.substringAfter("(").substringBefore(")"))), 1e-4f)

        val frame = JSONObject(scripts.single { it.startsWith("window.viewerBridge?.updateARFrame(") }.substringAfter("(").removeSuffix(");"))
        assertEquals("qr1", frame.getString("lockedMarkerId"))
        assertArrayEquals(expected, numbers(frame.getJSONArray("directAnchorTransform")), 1e-4f)
        // i % 5 == 0 picks indices 0, 5, 10 and 15, the diagonal, so the camera view must be
        // exactly the identity.
        assertArrayEquals(FloatArray(16) { if (it % 5 == 0) 1f else 0f }, numbers(frame.getJSONArray("cameraViewMatrix")), 0f)
        assertEquals(16, frame.getJSONArray("projectionMatrix").length())
    }

    @Test
    fun capturesCarryTheirImageAndFramePayloadAndBackFlushesThenFinishes() {
        val activity = startAR().get()
        activity.pageFinished()
        val renderer = activity.renderer
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 64, 48)

        activity.bridge.nativeUI("""{"captureRectification":true}""")
        renderer.onDrawFrame(null)
        val rectification = waitFor { activity.web.scripts().lastOrNull { it.startsWith("window.setRectificationCapture(") } }
        // The script's arguments are wrapped in brackets and read as a JSON array, and the first
        // one is the image data URL.
        assertJpeg(JSONArray("[" + rectification.substringAfter("(").removeSuffix(");") + "]").getString(0))

        activity.bridge.nativeUI("""{"captureARFrame":true}""")
        renderer.onDrawFrame(null)
        val capture = waitFor { activity.web.scripts().lastOrNull { it.startsWith("window.setARCaptureFrame(") } }
        val args = JSONArray("[" + capture.substringAfter("(").removeSuffix(");") + "]")
        assertJpeg(args.getString(0))
        // The page answers the first frame; the next one sent is the captured frame's payload.
        activity.web.evaluated().first { it.first.contains("updateARFrame(") }.second!!.onReceiveValue(null)
        idle()
        val sent = activity.web.scripts().filter { it.contains("updateARFrame(") }
        assertEquals(2, sent.size)
        // Both sides are re-serialised through JSONObject, so the comparison does not depend on
        // the original text.
        assertEquals(JSONObject(sent[1].substringAfter("(").removeSuffix(");")).toString(), args.getJSONObject(1).toString())

        activity.onBackPressed()
        // Back press evaluates the flush script and holds its callback, and the activity stays
        // open until that callback gets a value.
        val (flush, done) = activity.web.evaluated().last()
        assertEquals("window.flushARCaptureOnExit && window.flushARCaptureOnExit();", flush)
        assertFalse(activity.isFinishing)
        done!!.onReceiveValue("null")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(activity.isFinishing)
    }

    /** Opens AR the way the viewer does: toggle AR with the camera permission granted. */
    private fun startAR(setup: Boolean = true): ActivityController<ARModeActivity> {
        val viewer = startViewer(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).get()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        viewer.bridge.nativeUI("""{"toggleAR":true}""")
        val intent = shadowOf(viewer).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(ARModeActivity::class.java, intent).also { started += it }
        // Without setup the controller is returned uncreated, so a test can drive each lifecycle
        // step itself.
        return if (setup) controller.setup() else controller
    }

    /**
     * Reads the private arSession field by reflection; it is null until a session is created.
     */
    private val ARModeActivity.session: Session?
        get() = ARModeActivity::class.java.getDeclaredField("arSession").apply { isAccessible = true }.get(this) as Session?

    /** The GL thread never calls the renderer here, so the test does. */
    private val ARModeActivity.renderer: GLSurfaceView.Renderer
        get() = GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }
            .get(window.decorView.allViews().filterIsInstance<GLSurfaceView>().single()) as GLSurfaceView.Renderer

    private fun ARModeActivity.pageFinished() = shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)

    private fun assertJpeg(dataUrl: String) {
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
    }

    private fun numbers(array: JSONArray) = FloatArray(array.length()) { array.getDouble(it).toFloat() }

    /** Column-major 4x4 product a * b. */
    private fun times(a: FloatArray, b: FloatArray) = FloatArray(16) { i ->
        val col = i / 4; val row = i % 4
        (0 until 4).map { k -> a[k * 4 + row] * b[col * 4 + k] }.sum()
    }

    /** Inverse of a rotation plus translation: transpose the rotation, rotate back the negated translation. */
    private fun rigidInverse(m: FloatArray) = FloatArray(16).also { r ->
        for (c in 0 until 3) for (row in 0 until 3) r[c * 4 + row] = m[row * 4 + c]
        // The inverse translation is -Rᵀt, using the transposed rotation already in r; for the
        // local frame above, Rᵀ(1, 2, 3) = (2, -1, 3), which gives (-2, 1, -3).
        for (row in 0 until 3) r[12 + row] = -(0 until 3).map { k -> r[k * 4 + row] * m[12 + k] }.sum()
        // r[3], r[7] and r[11] stay 0 from the array's initial values, so the bottom row becomes
        // (0, 0, 0, 1).
        r[15] = 1f
    }
}

/** Holds each image database build until [gate] opens, as a slow build on a device would. */
@Implements(AugmentedImageDatabase::class)
class HeldImageDatabase {
    @RealObject
    private lateinit var real: AugmentedImageDatabase

    @Implementation
    fun __constructor__(session: Session) {
        // The default latch has count zero, so await returns at once unless a test has installed a
        // closed gate.
        gate.await()
        Shadow.invokeConstructor(AugmentedImageDatabase::class.java, real, ClassParameter.from(Session::class.java, session))
    }

    companion object {
        /**
         * The build blocks on another thread while the test thread replaces and opens the gate, so
         * the field must be visible across threads.
         */
        @Volatile
        var gate = CountDownLatch(0)
    }
}
