package com.galnovik.moxingchuliar

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A QR from ZXing's writer, [s] px per module, top-left at (ox, oy) on a white w x h page (luma 0..255),
 *  with the finder centres BL, TL, TR and BR = TR + BL - TL expected by detectLuminance. */
private class Page(text: String, val w: Int, val h: Int, ox: Int, oy: Int, s: Int) {
    val luma = IntArray(w * h) { 255 }
    val corners: FloatArray
    init {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
        val n = m.width
        for (y in 0 until n * s) for (x in 0 until n * s) if (m[x / s, y / s]) luma[(oy + y) * w + ox + x] = 0
        val near = 3.5f * s; val far = (n - 3.5f) * s
        corners = floatArrayOf(ox + near, oy + far, ox + near, oy + near, ox + far, oy + near, ox + far, oy + far)
    }
}

@RunWith(Enclosed::class)
class QrPoseSolverTest {
    class Plain {
        @Test fun detectLuminanceFindsTextAndCorners() {
            val page = Page("MX-card-42", 320, 240, 40, 30, 6)
            val obs = QrPoseSolver.detectLuminance(ByteArray(page.luma.size) { page.luma[it].toByte() }, page.w, page.h)
            assertNotNull(obs)
            assertEquals("MX-card-42", obs!!.text)
            assertArrayEquals(page.corners, obs.corners, 1.5f)
        }

        @Test fun solveRecoversKnownPose() {
            val (model, image, expected) = scene(doubleArrayOf(0.9, 0.25, -0.3, 0.15), doubleArrayOf(0.05, -0.03, 0.6), 0.05)
            // Sub-pixel corner noise, so the Gauss-Newton refinement has work to do.
            val noisy = FloatArray(8) { image[it] + floatArrayOf(0.4f, -0.3f, -0.2f, 0.3f)[it % 4] }
            val pose = QrPoseSolver.solve(model, noisy, FX, FY, CX, CY)
            assertNotNull(pose)
            assertArrayEquals(expected, pose!!.cameraFromCard, 3e-3f)
            // The least-squares floor for this noise is ~0.42 px; the unrefined homography pose gives ~2.3.
            assertTrue("rms ${pose.rmsPixels}", pose.rmsPixels < 0.5f)
        }

        @Test fun solveRejectsBadInput() {
            val (model, image, _) = scene(doubleArrayOf(1.0, 0.0, 0.0, 0.0), doubleArrayOf(0.0, 0.0, 0.5), 0.05)
            assertNull(QrPoseSolver.solve(model.copyOf(6), image, FX, FY, CX, CY))
            assertNull(QrPoseSolver.solve(model, image, -FX, FY, CX, CY))
            // Tilted 70 degrees about x, 0.2 m away: one edge of the 1 m card lies behind the camera.
            val (m2, i2, _) = scene(doubleArrayOf(0.819, 0.574, 0.0, 0.0), doubleArrayOf(0.0, 0.0, 0.2), 0.5)
            assertNull(QrPoseSolver.solve(m2, i2, FX, FY, CX, CY))
        }
    }

    @RunWith(RobolectricTestRunner::class)
    class OnBitmap {
        @Test fun cardModelPointsAreMetersAroundCentreWithYUp() {
            val page = Page("MX-card-42", 300, 200, 90, 20, 5)
            val bmp = Bitmap.createBitmap(IntArray(page.luma.size) { (0xFF shl 24) or (page.luma[it] * 0x010101) },
                page.w, page.h, Bitmap.Config.ARGB_8888)
            // 0.3 m over 300 px: 1 mm per pixel, origin at (150, 100), +y up.
            val expected = FloatArray(8) { if (it % 2 == 0) (page.corners[it] - 150f) / 1000f else (100f - page.corners[it]) / 1000f }
            assertArrayEquals(expected, QrPoseSolver.cardModelPoints(bmp, 0.3f), 0.0015f)
        }
    }
}

private const val FX = 800f
private const val FY = 780f
private const val CX = 320f
private const val CY = 240f

/** Card corners (BL, TL, TR, BR, half-size [half]) seen by a camera at rotation quaternion [q] (w, x, y, z)
 *  and translation [t]: model points, pixels, and the expected column-major cameraFromCard. */
private fun scene(q: DoubleArray, t: DoubleArray, half: Double): Triple<FloatArray, FloatArray, FloatArray> {
    val l = Math.sqrt(q.sumOf { it * it }); val (w, x, y, z) = q.map { it / l }
    val r = arrayOf(
        doubleArrayOf(1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y)),
        doubleArrayOf(2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x)),
        doubleArrayOf(2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)))
    val model = doubleArrayOf(-half, -half, -half, half, half, half, half, -half)
    val image = FloatArray(8)
    for (i in 0 until 4) {
        val p = DoubleArray(3) { r[it][0] * model[i * 2] + r[it][1] * model[i * 2 + 1] + t[it] }
        image[i * 2] = (FX * p[0] / p[2] + CX).toFloat()
        image[i * 2 + 1] = (FY * p[1] / p[2] + CY).toFloat()
    }
    val pose = FloatArray(16) { if (it == 15) 1f else if (it >= 12) t[it - 12].toFloat() else if (it % 4 == 3) 0f else r[it % 4][it / 4].toFloat() }
    return Triple(FloatArray(8) { model[it].toFloat() }, image, pose)
}
