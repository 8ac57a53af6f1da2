/*
 * Describes one marker; only qrPointsMeters changes after construction, and @Volatile publishes
 * replacements across threads.
 */
package com.galnovik.moxingchuliar

import android.graphics.Bitmap

data class QRMarkerMetadata(
    val id: String,
    val image: Bitmap,
    val physicalWidthMeters: Float,
    val localMatrix: FloatArray,
    val modelAROffset: FloatArray,
    val modelScale: Float,
) {
    @Volatile
    var qrPointsMeters: FloatArray? = null
}
