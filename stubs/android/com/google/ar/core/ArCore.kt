// Stand-in for the ARCore device SDK (com.google.ar.core), used because no registry serves it.
// Only the members the app calls; showMarker/hideMarker and ArCoreApk.availability drive it in tests.
package com.google.ar.core

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import java.nio.FloatBuffer
import kotlin.math.tan

enum class TrackingState { TRACKING, PAUSED, STOPPED }

/** A rigid transform: translation plus unit rotation quaternion (x, y, z, w). */
class Pose(translation: FloatArray, rotation: FloatArray) {
    private val t = translation.copyOf(3)
    private val q = rotation.copyOf(4)

    fun tx() = t[0]
    fun ty() = t[1]
    fun tz() = t[2]
    fun qx() = q[0]
    fun qy() = q[1]
    fun qz() = q[2]
    fun qw() = q[3]

    /** Writes the column-major 4x4 matrix of this pose into dest[offset until offset + 16]. */
    fun toMatrix(dest: FloatArray, offset: Int) {
        val (x, y, z, w) = q
        val m = floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
            t[0], t[1], t[2], 1f,
        )
        m.copyInto(dest, offset)
    }

    /** this * rhs: rhs is applied first, then this. */
    fun compose(rhs: Pose): Pose {
        val m = FloatArray(16)
        toMatrix(m, 0)
        val rt = FloatArray(3) { i ->
            m[i] * rhs.t[0] + m[4 + i] * rhs.t[1] + m[8 + i] * rhs.t[2] + t[i]
        }
        val (x1, y1, z1, w1) = q
        val (x2, y2, z2, w2) = rhs.q
        val rq = floatArrayOf(
            w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2,
            w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
            w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2,
            w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2,
        )
        return Pose(rt, rq)
    }

    override fun toString() =
        "t:[x:%.3f, y:%.3f, z:%.3f], q:[x:%.2f, y:%.2f, z:%.2f, w:%.2f]"
            .format(t[0], t[1], t[2], q[0], q[1], q[2], q[3])

    companion object {
        @JvmField
        val IDENTITY = Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(0f, 0f, 0f, 1f))
    }
}

class ArCoreApk private constructor() {
    enum class Availability(val isTransient: Boolean, val isSupported: Boolean) {
        UNKNOWN_CHECKING(true, false),
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false, false),
        SUPPORTED_NOT_INSTALLED(false, true),
        SUPPORTED_INSTALLED(false, true),
    }

    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    /** What checkAvailability answers; set it to stand in for a device without (installed) AR. */
    @Volatile
    var availability = Availability.SUPPORTED_INSTALLED

    fun checkAvailability(context: Context): Availability = availability

    /**
     * Only picks a status from availability and starts no install flow in this stub, whereas
     * ARCore's requestInstall can open an install prompt and throws when the device cannot run AR
     * or the user declines.
     */
    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus =
        if (availability == Availability.SUPPORTED_INSTALLED) InstallStatus.INSTALLED
        else InstallStatus.INSTALL_REQUESTED

    companion object {
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance(): ArCoreApk = instance
    }
}

class Config(private val session: Session) {
    enum class PlaneFindingMode { DISABLED, HORIZONTAL_AND_VERTICAL }
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
    enum class FocusMode { FIXED, AUTO }

    var planeFindingMode = PlaneFindingMode.DISABLED
    var updateMode = UpdateMode.BLOCKING
    var focusMode = FocusMode.FIXED
    var augmentedImageDatabase: AugmentedImageDatabase? = null

    internal fun copy() = Config(session).also {
        it.planeFindingMode = planeFindingMode
        it.updateMode = updateMode
        it.focusMode = focusMode
        it.augmentedImageDatabase = augmentedImageDatabase
    }
}

class AugmentedImageDatabase(session: Session) {
    private class Entry(val name: String, val bitmap: Bitmap, val widthInMeters: Float)

    private val entries = mutableListOf<Entry>()

    /**
     * Keeps any bitmap as given in this stub; ARCore's addImage analyses the image and throws
     * ImageInsufficientQualityException when it has too few features to track.
     */
    @Synchronized
    fun addImage(name: String, bitmap: Bitmap, widthInMeters: Float): Int {
        entries += Entry(name, bitmap, widthInMeters)
        return entries.size - 1
    }

    @Synchronized
    internal fun indexOf(name: String) = entries.indexOfFirst { it.name == name }
}

interface Trackable {
    val trackingState: TrackingState
    fun createAnchor(pose: Pose): Anchor
}

class Anchor internal constructor(val pose: Pose) {
    var trackingState = TrackingState.TRACKING
        private set

    fun detach() {
        trackingState = TrackingState.STOPPED
    }
}

class AugmentedImage internal constructor(val name: String?, val index: Int) : Trackable {
    enum class TrackingMethod { NOT_TRACKING, FULL_TRACKING, LAST_KNOWN_POSE }

    var trackingMethod = TrackingMethod.NOT_TRACKING
        internal set
    var centerPose = Pose.IDENTITY
        internal set
    override var trackingState = TrackingState.TRACKING
        internal set

    override fun createAnchor(pose: Pose) = Anchor(pose)
}

class Camera internal constructor(private val width: Int, private val height: Int) {
    /**
     * Fixed at TRACKING in this stub, while ARCore's camera reports PAUSED until motion tracking
     * has started and whenever tracking is lost.
     */
    val trackingState = TrackingState.TRACKING

    /** The stand-in camera sits at the world origin, so its view matrix is the identity. */
    fun getViewMatrix(dest: FloatArray, offset: Int) {
        Pose.IDENTITY.toMatrix(dest, offset)
    }

    /** Column-major perspective projection with a 60 degree vertical field of view. */
    fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) {
        val aspect = if (width > 0 && height > 0) width.toFloat() / height else 1f
        val f = (1.0 / tan(Math.toRadians(30.0))).toFloat()
        dest.fill(0f, offset, offset + 16)
        dest[offset] = f / aspect
        dest[offset + 5] = f
        dest[offset + 10] = (far + near) / (near - far)
        dest[offset + 11] = -1f
        dest[offset + 14] = 2 * far * near / (near - far)
    }
}

class Frame internal constructor(
    val timestamp: Long,
    val camera: Camera,
    private val rotation: Int,
    private val updated: List<Trackable>,
) {
    fun <T : Trackable> getUpdatedTrackables(type: Class<T>): Collection<T> =
        updated.filter { type.isInstance(it) }.map { type.cast(it)!! }

    /** Turns each (u, v) pair a quarter turn about the texture centre per display rotation step. */
    fun transformDisplayUvCoords(input: FloatBuffer, output: FloatBuffer) {
        val inAt = input.position()
        val outAt = output.position()
        for (i in 0 until input.remaining() / 2) {
            var u = input.get(inAt + 2 * i)
            var v = input.get(inAt + 2 * i + 1)
            repeat(rotation and 3) { val nu = v; v = 1 - u; u = nu }
            output.put(outAt + 2 * i, u)
            output.put(outAt + 2 * i + 1, v)
        }
    }
}

/**
 * Builds regardless of ArCoreApk.availability in this stub, whereas ARCore's Session constructor
 * throws (for example UnavailableArcoreNotInstalledException) when ARCore is missing or the device
 * is unsupported.
 */
class Session(context: Context) {
    private var current = Config(this)
    private var paused = true
    private var closed = false
    private var textureName = 0
    private var rotation = 0
    private var width = 0
    private var height = 0
    private var timestamp = 0L
    private val anchors = mutableListOf<Anchor>()
    private val visible = LinkedHashMap<String, Pose>()
    private val lost = LinkedHashSet<String>()
    private val images = HashMap<String, AugmentedImage>()

    /** A copy of the last configured config. */
    val config: Config
        @Synchronized get() = current.copy()

    @Synchronized
    fun configure(config: Config) {
        if (config.augmentedImageDatabase !== current.augmentedImageDatabase) images.clear()
        current = config.copy()
    }

    @Synchronized
    fun resume() {
        check(!closed) { "session closed" }
        paused = false
    }

    @Synchronized
    fun pause() {
        paused = true
    }

    @Synchronized
    fun close() {
        closed = true
        paused = true
        anchors.forEach { it.detach() }
    }

    fun setCameraTextureName(textureId: Int) {
        textureName = textureId
    }

    @Synchronized
    fun setDisplayGeometry(rotation: Int, widthPx: Int, heightPx: Int) {
        this.rotation = rotation
        width = widthPx
        height = heightPx
    }

    @Synchronized
    fun createAnchor(pose: Pose): Anchor = Anchor(pose).also { anchors += it }

    /** Test control: the camera now sees the image added under [name], centred at [pose]. */
    @Synchronized
    fun showMarker(name: String, pose: Pose) {
        visible[name] = pose
        lost -= name
    }

    /** Test control: the camera no longer sees the image added under [name]. */
    @Synchronized
    fun hideMarker(name: String) {
        if (visible.remove(name) != null) lost += name
    }

    /**
     * Visible images of the configured database are reported with FULL_TRACKING; an image hidden
     * since the last update is reported once more with LAST_KNOWN_POSE.
     */
    @Synchronized
    fun update(): Frame {
        // A paused session fails here with IllegalStateException, whereas ARCore's update throws
        // SessionPausedException.
        check(!paused) { "session paused" }
        timestamp += 33_333_333L
        val db = current.augmentedImageDatabase
        val updated = mutableListOf<Trackable>()
        for (name in visible.keys + lost) {
            val index = db?.indexOf(name) ?: -1
            if (index < 0) continue
            val pose = visible[name]
            val image = if (pose != null) images.getOrPut(name) { AugmentedImage(name, index) } else images[name]
            if (image == null) continue
            if (pose != null) {
                image.centerPose = pose
                image.trackingMethod = AugmentedImage.TrackingMethod.FULL_TRACKING
            } else {
                image.trackingMethod = AugmentedImage.TrackingMethod.LAST_KNOWN_POSE
            }
            updated += image
        }
        lost.clear()
        return Frame(timestamp, Camera(width, height), rotation, updated)
    }
}
