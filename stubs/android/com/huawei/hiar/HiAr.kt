// Stand-in for the Huawei AR Engine device SDK (com.huawei.hiar), used because no registry serves it.
// Only the members the app calls; AREnginesApk.availability drives it in tests.
package com.huawei.hiar

import android.content.Context
import android.graphics.Bitmap

enum class ARAvailability(private val supported: Boolean) {
    UNSUPPORTED_DEVICE_NOT_CAPABLE(false),
    SUPPORTED_NOT_INSTALLED(true),
    SUPPORTED_INSTALLED(true);

    fun isSupported() = supported
}

object AREnginesApk {
    /** What checkAvailability answers; set it to stand in for a device without AR Engine. */
    @Volatile
    var availability = ARAvailability.SUPPORTED_INSTALLED

    fun checkAvailability(context: Context): ARAvailability = availability
}

class ARSession(context: Context) {
    /** The config passed to the last configure call. */
    @Volatile
    var config: ARConfigBase? = null
        private set

    fun configure(config: ARConfigBase) {
        this.config = config
    }
}

open class ARConfigBase {
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
    enum class PlaneFindingMode { DISABLED, ENABLE }
    enum class FocusMode { FIXED_FOCUS, AUTO_FOCUS }

    var updateMode = UpdateMode.BLOCKING
    var planeFindingMode = PlaneFindingMode.DISABLED
    var focusMode = FocusMode.FIXED_FOCUS
    private var imageDatabase: ARAugmentedImageDatabase? = null

    fun setAugmentedImageDatabase(database: ARAugmentedImageDatabase?) {
        imageDatabase = database
    }

    fun getAugmentedImageDatabase(): ARAugmentedImageDatabase? = imageDatabase
}

class ARWorldTrackingConfig(session: ARSession) : ARConfigBase()

class ARAugmentedImageDatabase(session: ARSession) {
    private class Entry(val name: String, val bitmap: Bitmap, val widthInMeters: Float)

    private val entries = mutableListOf<Entry>()

    @Synchronized
    fun addImage(name: String, bitmap: Bitmap, widthInMeters: Float): Int {
        entries += Entry(name, bitmap, widthInMeters)
        return entries.size - 1
    }
}

interface ARTrackable {
    enum class TrackingState { TRACKING, PAUSED, STOPPED }

    val trackingState: TrackingState
}

class ARAugmentedImage(
    val name: String,
    val index: Int,
    override val trackingState: ARTrackable.TrackingState,
) : ARTrackable
