package com.galnovik.moxingchuliar

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.QRCodeReader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * QR card detection and pose solving.
 *
 * Two jobs:
 *  1. Find a QR code in an image with ZXing and extract its decoded text and four corners.
 *     ZXing reports bottom-left / top-left / top-right finder points; the bottom-right corner is
 *     reconstructed as `TR + BL - TL`, which is exact for a parallelogram and approximate under
 *     perspective.
 *  2. Turn those corners into a camera-frame pose: fit a homography from the four card-plane
 *     model points to the observed corners, decompose it into rotation + translation, and refine
 *     the result by minimizing reprojection error.
 *
 * Everything here uses a **pinhole** intrinsic model (distortion ignored).
 */
object QrPoseSolver {

    /**
     * A QR card detected in an image: its decoded [text], and its four outer corners in pixels,
     * in BL / TL / TR / BR order (indices 0..3), the same order [cardModelPoints] uses, so the two
     * can be fed straight into [solve].
     */
    class Observation(val text: String, val corners: FloatArray)

    /**
     * Detects a QR code in a raw grayscale luminance buffer. Runs QRCodeMultiReader over a
     * HybridBinarizer first and a GlobalHistogramBinarizer second, stopping at the first that
     * finds anything; if neither does, a single-code QRCodeReader over a HybridBinarizer is tried.
     * Among the results with at least three points, the one with the largest finder triangle wins.
     *
     * Returns null if the buffer is smaller than width x height or if nothing is found.
     */
    fun detectLuminance(luminance: ByteArray, width: Int, height: Int): Observation? {
        if (width <= 0 || height <= 0 || luminance.size < width * height) return null
        val source = PlanarYUVLuminanceSource(
            /* yuvData = */ luminance,
            /* dataWidth = */ width,
            /* dataHeight = */ height,
            /* left = */ 0,
            /* top = */ 0,
            /* width = */ width,
            /* height = */ height,
            /* reverseHorizontal = */ false,
        )
        val hints = mapOf<DecodeHintType, Any>(DecodeHintType.TRY_HARDER to true)

        val results = mutableListOf<Result>()
        // Multi-QR reader per binarizer; the second binarizer is only tried if the first found nothing.
        val binarizerAttempts = listOf(HybridBinarizer(source), GlobalHistogramBinarizer(source))
        for (binarizer in binarizerAttempts) {
            val found = runCatching { QRCodeMultiReader().decodeMultiple(BinaryBitmap(binarizer), hints) }
                .getOrNull()
            // An exception from the reader counts the same as finding nothing. Results from only
            // one binarizer are ever kept.
            if (!found.isNullOrEmpty()) {
                results.addAll(found)
                break
            }
        }
        if (results.isEmpty()) {
            // Single-code reader as a last resort.
            val single = runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints) }
                .getOrNull()
            if (single != null) {
                results.add(single)
            }
        }
        return results
            .filter { it.resultPoints != null && it.resultPoints.size >= 3 }
            .maxByOrNull { triangleArea2(it.resultPoints!!) }
            ?.let { best ->
                val text = best.text ?: return null
                val rp = best.resultPoints!!
                val bl = rp[0]
                val tl = rp[1]
                val tr = rp[2]
                // BR is not reported by ZXing; complete the parallelogram from BL / TL / TR.
                Observation(
                    text,
                    floatArrayOf(
                        bl.x, bl.y, tl.x, tl.y, tr.x, tr.y,
                        tr.x + bl.x - tl.x, tr.y + bl.y - tl.y,
                    ),
                )
            }
    }

    /** Twice the area of the triangle formed by the first three result points (BL / TL / TR);
     *  only compared between candidates. */
    private fun triangleArea2(points: Array<ResultPoint>): Float {
        val ax = points[0].x; val ay = points[0].y
        val bx = points[1].x; val by = points[1].y
        val cx = points[2].x; val cy = points[2].y
        // This is the magnitude of the 2D cross product. For example, (0,0), (0,10), (10,10) give
        // 100, which is twice the area of 50.
        return abs((bx - ax) * (cy - ay) - (cx - ax) * (by - ay))
    }

    /** Area of the quad given as four x/y corner pairs, via the shoelace formula; 0 if fewer than
     *  eight values are given. */
    fun quadArea(corners: FloatArray): Float {
        if (corners.size < 8) return 0f
        var sum = 0f
        for (i in 0 until 4) {
            val x0 = corners[i * 2]
            val y0 = corners[i * 2 + 1]
            val x1 = corners[((i + 1) % 4) * 2]
            val y1 = corners[((i + 1) % 4) * 2 + 1]
            sum += x0 * y1 - x1 * y0
        }
        // The abs makes the result independent of winding. For example, the square (0,0), (10,0),
        // (10,10), (0,10) sums to 200 and gives 100.
        return abs(sum) * 0.5f
    }

    /**
     * Solves the camera-from-card pose (column-major 4x4) from four card-plane [model] points
     * (x/y pairs, z = 0) and their observed pixel positions in [image], given pinhole intrinsics
     * [fx]/[fy]/[cx]/[cy]. Returns null on invalid input, a degenerate fit, a card corner behind
     * the camera, or a reprojection RMS above [MAX_RMS_PIXELS].
     */
    fun solve(
        model: FloatArray,
        image: FloatArray,
        fx: Float, fy: Float, cx: Float, cy: Float,
    ): Pose? {
        if (model.size < 8 || image.size < 8) return null
        if (fx <= 0f || fy <= 0f) return null
        val modelPoints = DoubleArray(8) { model[it].toDouble() }
        val observedPx = DoubleArray(8) { image[it].toDouble() }
        // Pixels -> normalized image coordinates (z = 1) through the pinhole intrinsics.
        val obs = DoubleArray(8)
        for (i in 0 until 4) {
            obs[i * 2] = (observedPx[i * 2] - cx) / fx
            obs[i * 2 + 1] = (observedPx[i * 2 + 1] - cy) / fy
        }
        // This also catches NaN or infinite cx/cy, which pass the fx/fy check but poison obs.
        if (modelPoints.any { !it.isFinite() } || obs.any { !it.isFinite() }) return null

        // Hartley-normalize both point sets before the DLT for better conditioning.
        val nsrc = normalization(modelPoints)
        val ndst = normalization(obs)
        // The homography maps card-plane points to normalized image points, because the intrinsics
        // were already removed above. Its columns are therefore [r1 r2 t] up to scale.
        val hn = dlt(normalizePoints(modelPoints, nsrc), normalizePoints(obs, ndst)) ?: return null
        val h = denormalize(hn, ndst, nsrc) ?: return null
        var prepose = decompose(h) ?: return null
        val refined = refine(prepose, modelPoints, obs)
        // If refinement fails (a point behind the camera or a singular step), the unrefined
        // homography pose is kept rather than failing the solve.
        if (refined != null) prepose = refined
        // All four card corners must sit in front of the camera.
        for (i in 0 until 4) {
            val x = modelPoints[i * 2]
            val y = modelPoints[i * 2 + 1]
            // This is the camera-frame Z of corner i (row 2 of the column-major pose). It is in
            // model units, so 0.05 means 5 cm when the model comes from cardModelPoints.
            if (prepose[2] * x + prepose[6] * y + prepose[14] < 0.05f) return null
        }
        // RMS is measured against the raw pixel observations, not the normalized ones, so
        // MAX_RMS_PIXELS is in pixels.
        val rms = reprojectionRms(prepose, modelPoints, observedPx, fx.toDouble(), fy.toDouble(), cx.toDouble(), cy.toDouble())
            ?: return null
        if (rms > MAX_RMS_PIXELS) return null
        return Pose(cameraFromCard = prepose, rmsPixels = rms.toFloat())
    }

    class Pose(val cameraFromCard: FloatArray, val rmsPixels: Float)

    /** Largest accepted reprojection RMS, in pixels. */
    private const val MAX_RMS_PIXELS = 8.0

    /**
     * Refines the pose by Gauss-Newton over a rotation vector and translation, minimizing the
     * reprojection error in normalized image coordinates (eight iterations). Returns null if a
     * point falls behind the camera or a step cannot be solved.
     */
    private fun refine(pose: FloatArray, model: DoubleArray, obs: DoubleArray): FloatArray? {
        var r = DoubleArray(9) { i -> pose[(i % 3) * 4 + (i / 3)].toDouble() }
        var t = doubleArrayOf(pose[12].toDouble(), pose[13].toDouble(), pose[14].toDouble())
        repeat(8) {
            val ata = Array(6) { DoubleArray(6) }
            val atb = DoubleArray(6)
            for (i in 0 until 4) {
                val x = model[i * 2]; val y = model[i * 2 + 1]
                val qx = r[0] * x + r[1] * y
                val qy = r[3] * x + r[4] * y
                val qz = r[6] * x + r[7] * y
                val xc = qx + t[0]
                val yc = qy + t[1]
                val zc = qz + t[2]
                // Stops before dividing by a near-zero or negative depth. A point behind the
                // camera would otherwise pull the fit toward a mirrored pose.
                if (zc < 1e-3) return null
                val u = xc / zc; val v = yc / zc
                // The residuals are in normalized image coordinates, so the fit weights u and v by
                // 1/fx and 1/fy relative to pixels. The acceptance test later measures in pixels
                // instead.
                val ru = u - obs[i * 2]; val rv = v - obs[i * 2 + 1]
                // d(u,v)/d(Xc,Yc,Zc), times d(Xc,Yc,Zc)/d(params).
                val guc = doubleArrayOf(1.0 / zc, 0.0, -xc / (zc * zc))
                val gvc = doubleArrayOf(0.0, 1.0 / zc, -yc / (zc * zc))
                // d(Xc,Yc,Zc)/d(omega) = -[q]x for the rotated point q ; d(.)/dtrans = I
                val px = arrayOf(doubleArrayOf(0.0, qz, -qy), doubleArrayOf(-qz, 0.0, qx), doubleArrayOf(qy, -qx, 0.0))
                val ju = DoubleArray(6); val jv = DoubleArray(6)
                for (k in 0 until 3) {
                    ju[k] = guc[0] * px[0][k] + guc[1] * px[1][k] + guc[2] * px[2][k]
                    jv[k] = gvc[0] * px[0][k] + gvc[1] * px[1][k] + gvc[2] * px[2][k]
                }
                for (k in 0 until 3) { ju[3 + k] = guc[k]; jv[3 + k] = gvc[k] }
                // Normal equations: J^T J delta = -J^T r
                for (a in 0 until 6) {
                    for (b in 0 until 6) ata[a][b] += ju[a] * ju[b] + jv[a] * jv[b]
                    atb[a] -= ju[a] * ru + jv[a] * rv
                }
            }
            // Adds 1e-9 to each diagonal entry, so a parameter the four points do not constrain
            // gets a small nonzero pivot instead of an exact zero.
            for (a in 0 until 6) ata[a][a] += 1e-9 // damping floor
            val delta = solveLinear(ata, atb) ?: return null
            if (delta.any { !it.isFinite() }) return null
            val rotVec = doubleArrayOf(delta[0], delta[1], delta[2])
            // The step is applied on the left, R(delta) · r, which matches the Jacobian above
            // being taken with respect to a rotation of the already rotated point q.
            r = multiply3(rotationFromRodrigues(rotVec), r)
            t = doubleArrayOf(t[0] + delta[3], t[1] + delta[4], t[2] + delta[5])
            if (abs(rotVec[0]) + abs(rotVec[1]) + abs(rotVec[2]) + abs(delta[3]) + abs(delta[4]) + abs(delta[5]) < 1e-12) return@repeat
        }
        val out = FloatArray(16)
        for (row in 0 until 3) {
            for (col in 0 until 3) {
                out[col * 4 + row] = r[row * 3 + col].toFloat()
            }
        }
        out[12] = t[0].toFloat()
        out[13] = t[1].toFloat()
        out[14] = t[2].toFloat()
        out[15] = 1f
        return out
    }

    /** Reprojection RMS in pixels of a candidate pose; null if a corner projects at depth ~0. */
    private fun reprojectionRms(pose: FloatArray, model: DoubleArray, obs: DoubleArray, fx: Double, fy: Double, cx: Double, cy: Double): Double? {
        val m = DoubleArray(16) { pose[it].toDouble() }
        var sum = 0.0
        for (i in 0 until 4) {
            val x = model[i * 2]
            val y = model[i * 2 + 1]
            val px = m[0] * x + m[4] * y + m[12]
            val py = m[1] * x + m[5] * y + m[13]
            val pz = m[2] * x + m[6] * y + m[14]
            // A depth near zero would send u/v to infinity. Sign is not checked here because solve
            // already rejected corners with Z below 0.05.
            if (abs(pz) < 1e-6) return null
            val u = fx * px / pz + cx
            val v = fy * py / pz + cy
            val du = u - obs[i * 2]
            val dv = v - obs[i * 2 + 1]
            sum += du * du + dv * dv
        }
        // This is the root mean square over the four corners. For example, 1 px of error at each
        // corner gives 1.0.
        return kotlin.math.sqrt(sum / 4.0)
    }

    private fun rotationFromRodrigues(w: DoubleArray): DoubleArray {
        val theta = kotlin.math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2])
        // Below this angle k = w / theta is numerically meaningless, so the identity is returned.
        // The result is row-major, like r.
        if (theta < 1e-9) return doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)
        val kx = w[0] / theta; val ky = w[1] / theta; val kz = w[2] / theta
        val c = cos(theta); val s = sin(theta); val v = 1 - c
        return doubleArrayOf(
            c + kx * kx * v, kx * ky * v - kz * s, kx * kz * v + ky * s,
            ky * kx * v + kz * s, c + ky * ky * v, ky * kz * v - kx * s,
            kz * kx * v - ky * s, kz * ky * v + kx * s, c + kz * kz * v,
        )
    }

    private fun multiply3(a: DoubleArray, b: DoubleArray): DoubleArray {
        val out = DoubleArray(9)
        for (i in 0 until 3) for (j in 0 until 3) {
            var s = 0.0
            for (k in 0 until 3) s += a[i * 3 + k] * b[k * 3 + j]
            out[i * 3 + j] = s
        }
        return out
    }

    // --- internals: pinhole DLT resection -------------------------------------------------------

    /**
     * Detects the QR in [bitmap] and maps its four corners (BL / TL / TR / BR, indices 0..3) to
     * card-plane model points in meters: origin at the bitmap center, +x right, +y up, z = 0,
     * scaled so the bitmap is [physicalWidthMeters] wide. Returns null on an empty bitmap, a
     * non-positive width, unreadable pixels, or no detected QR.
     */
    fun cardModelPoints(bitmap: Bitmap, physicalWidthMeters: Float): FloatArray? {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0 || physicalWidthMeters <= 0f) return null
        val pixels = IntArray(width * height)
        // The stride equals width, so pixel (x, y) lands at index y * width + x, the layout
        // PlanarYUVLuminanceSource reads.
        if (runCatching { bitmap.getPixels(pixels, 0, width, 0, 0, width, height) }.isFailure) return null
        // Integer luma approximation, one byte per pixel as PlanarYUVLuminanceSource expects.
        val luminance = ByteArray(width * height)
        for (i in pixels.indices) {
            val px = pixels[i]
            val r = (px shr 16) and 0xFF
            val g = (px shr 8) and 0xFF
            val b = px and 0xFF
            // The weights sum to 256, so white stays 255 after the shift. Alpha is ignored. toByte
            // keeps the low 8 bits, so values above 127 become negative but keep their bit
            // pattern.
            luminance[i] = (((r * 77) + (g * 150) + (b * 29)) shr 8).toByte()
        }
        val obs = detectLuminance(luminance, width, height) ?: return null
        // Keeps the bitmap's aspect ratio. For example, a 200x100 bitmap 0.1 m wide is 0.05 m
        // tall.
        val cardHeightMeters = height * physicalWidthMeters / width
        // Image +Y points down while card-local +Y points up, so Y is flipped here.
        val out = FloatArray(8)
        for (i in 0 until 4) {
            val px = obs.corners[i * 2]
            val py = obs.corners[i * 2 + 1]
            // Continuing the example, pixel (50, 25) maps to x = (0.25 - 0.5) · 0.1 = -0.025 m and
            // y = -0.05 · (0.25 - 0.5) = 0.0125 m.
            out[i * 2] = (px / width - 0.5f) * physicalWidthMeters
            out[i * 2 + 1] = -cardHeightMeters * (py / height - 0.5f)
        }
        return out
    }

    /**
     * Hartley normalization: translate the point set to its centroid and scale so the mean distance
     * from origin is sqrt(2). The DLT is solved in normalized space and mapped back ([denormalize]).
     */
    private class Norm(val cx: Double, val cy: Double, val scale: Double)
    private fun normalization(points: DoubleArray): Norm {
        val n = points.size / 2
        var mx = 0.0; var my = 0.0
        for (i in 0 until n) { mx += points[i * 2]; my += points[i * 2 + 1] }
        mx /= n; my /= n
        var mean = 0.0
        for (i in 0 until n) { val dx = points[i * 2] - mx; val dy = points[i * 2 + 1] - my; mean += kotlin.math.sqrt(dx * dx + dy * dy) }
        mean /= n
        /**
         * If all points coincide, the mean distance is 0. Scale 1 avoids a division by zero, and
         * dlt then fails as singular.
         */
        return Norm(mx, my, if (mean < 1e-9) 1.0 else kotlin.math.sqrt(2.0) / mean)
    }
    private fun normalizePoints(points: DoubleArray, norm: Norm): DoubleArray {
        val out = DoubleArray(points.size)
        for (i in 0 until points.size / 2) {
            out[i * 2] = (points[i * 2] - norm.cx) * norm.scale
            out[i * 2 + 1] = (points[i * 2 + 1] - norm.cy) * norm.scale
        }
        return out
    }

    private fun dlt(model: DoubleArray, obs: DoubleArray): DoubleArray? {
        val a = Array(8) { DoubleArray(8) }
        val b = DoubleArray(8)
        // 8 equations, 8 unknowns (h33 = 1): for each (X,Y) → (u,v):
        //   u(h31·X + h32·Y + 1) = h11·X + h12·Y + h13
        //   v(h31·X + h32·Y + 1) = h21·X + h22·Y + h23
        for (i in 0 until 4) {
            val x = model[i * 2]; val y = model[i * 2 + 1]
            val u = obs[i * 2]; val v = obs[i * 2 + 1]
            a[i * 2][0] = x;  a[i * 2][1] = y;  a[i * 2][2] = 1.0
            a[i * 2][3] = 0.0; a[i * 2][4] = 0.0; a[i * 2][5] = 0.0
            a[i * 2][6] = -u * x; a[i * 2][7] = -u * y
            b[i * 2] = u
            a[i * 2 + 1][0] = 0.0; a[i * 2 + 1][1] = 0.0; a[i * 2 + 1][2] = 0.0
            a[i * 2 + 1][3] = x;  a[i * 2 + 1][4] = y;  a[i * 2 + 1][5] = 1.0
            a[i * 2 + 1][6] = -v * x; a[i * 2 + 1][7] = -v * y
            b[i * 2 + 1] = v
        }
        val h = solveLinear(a, b) ?: return null
        if (h.any { !it.isFinite() }) return null
        return doubleArrayOf(h[0], h[1], h[2], h[3], h[4], h[5], h[6], h[7], 1.0)
    }

    /** Undo the two normalizations: H = Tdst^-1 · Hn · Tsrc. */
    private fun denormalize(hn: DoubleArray, dst: Norm, src: Norm): DoubleArray? {
        if (kotlin.math.abs(hn[8]) < 1e-12) return null
        fun t(n: Norm) = doubleArrayOf(n.scale, 0.0, -n.scale * n.cx, 0.0, n.scale, -n.scale * n.cy, 0.0, 0.0, 1.0)
        // This is the closed-form inverse of t(): for T = [s 0 -s·cx; 0 s -s·cy; 0 0 1] the
        // inverse is [1/s 0 cx; 0 1/s cy; 0 0 1].
        val invDst = doubleArrayOf(1 / dst.scale, 0.0, dst.cx, 0.0, 1 / dst.scale, dst.cy, 0.0, 0.0, 1.0)
        return multiply3(invDst, multiply3(hn, t(src)))
    }

    private fun decompose(h: DoubleArray): FloatArray? {
        val scale = h[8]
        if (kotlin.math.abs(scale) < 1e-12) return null
        // Fixes h33 = 1 before reading columns, so lambda alone carries the overall scale.
        val m = DoubleArray(9) { h[it] / scale }
        val c0 = doubleArrayOf(m[0], m[3], m[6])
        val c1 = doubleArrayOf(m[1], m[4], m[7])
        val c2 = doubleArrayOf(m[2], m[5], m[8])
        val c0norm = norm3(c0)
        val c1norm = norm3(c1)
        if (c0norm < 1e-9 || c1norm < 1e-9) return null
        // H = [r1 r2 t] only up to scale. Averaging the two column norms gives one shared scale,
        // e.g. norms 0.9 and 1.1 give lambda = 1.0.
        var lambda = 2.0 / (c0norm + c1norm)
        // The sign is chosen so that translation Z comes out non-negative. The same homography
        // with the opposite sign would put the card behind the camera.
        if (c2[2] * lambda < 0) lambda = -lambda

        var r1 = doubleArrayOf(c0[0] * lambda, c0[1] * lambda, c0[2] * lambda)
        var r2 = doubleArrayOf(c1[0] * lambda, c1[1] * lambda, c1[2] * lambda)
        val t = doubleArrayOf(c2[0] * lambda, c2[1] * lambda, c2[2] * lambda)

        // Gram–Schmidt so r1/r2 form an exactly-orthonormal in-plane basis — raw H columns are
        // only approximately orthogonal.
        r1 = normalize3(r1) ?: return null
        val dot = r1[0] * r2[0] + r1[1] * r2[1] + r1[2] * r2[2]
        // Removes r2's component along r1 before normalizing, so r1 · r2 = 0. r3 = r1 × r2 then
        // completes a right-handed rotation.
        r2 = normalize3(doubleArrayOf(r2[0] - r1[0] * dot, r2[1] - r1[1] * dot, r2[2] - r1[2] * dot)) ?: return null
        val r3 = doubleArrayOf(
            r1[1] * r2[2] - r1[2] * r2[1],
            r1[2] * r2[0] - r1[0] * r2[2],
            r1[0] * r2[1] - r1[1] * r2[0],
        )

        // After the sign choice t[2] is never negative, so this only rejects a card at or almost
        // at the camera plane.
        if (t[2] <= 0.05) return null // card behind / at the camera — a degenerate fit, not a pose

        // The output is column-major: columns r1, r2, r3, then t at indices 12..14.
        return FloatArray(16).apply {
            this[0] = r1[0].toFloat(); this[1] = r1[1].toFloat(); this[2] = r1[2].toFloat()
            this[4] = r2[0].toFloat(); this[5] = r2[1].toFloat(); this[6] = r2[2].toFloat()
            this[8] = r3[0].toFloat(); this[9] = r3[1].toFloat(); this[10] = r3[2].toFloat()
            this[12] = t[0].toFloat(); this[13] = t[1].toFloat(); this[14] = t[2].toFloat()
            this[15] = 1f
        }
    }

    private fun norm3(v: DoubleArray): Double =
        kotlin.math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])

    private fun normalize3(v: DoubleArray): DoubleArray? {
        val n = norm3(v)
        if (n < 1e-12) return null
        return doubleArrayOf(v[0] / n, v[1] / n, v[2] / n)
    }

    // --- internals ------------------------------------------------------------------------------

    /** Gaussian elimination with partial pivoting for an n x n system; null if singular. */
    private fun solveLinear(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val n = b.size
        // Work on a copy so the caller's matrices stay untouched.
        val m = Array(n) { i -> a[i].copyOf() }
        val rhs = b.copyOf()
        for (col in 0 until n) {
            var pivot = col
            for (row in col + 1 until n) {
                if (kotlin.math.abs(m[row][col]) > kotlin.math.abs(m[pivot][col])) pivot = row
            }
            // This is an absolute pivot threshold, so badly scaled systems can be rejected as
            // singular even when they are solvable.
            if (kotlin.math.abs(m[pivot][col]) < 1e-12) return null
            if (pivot != col) {
                // Swaps whole row arrays together with the right-hand side, so the pivoting never
                // alters the caller's data.
                m[pivot] = m[col].also { m[col] = m[pivot] }
                rhs[pivot] = rhs[col].also { rhs[col] = rhs[pivot] }
            }
            val diag = m[col][col]
            for (row in col + 1 until n) {
                val factor = m[row][col] / diag
                if (factor == 0.0) continue
                for (c in col until n) m[row][c] -= factor * m[col][c]
                rhs[row] -= factor * rhs[col]
            }
        }
        val x = DoubleArray(n)
        for (row in n - 1 downTo 0) {
            var sum = rhs[row]
            for (c in row + 1 until n) sum -= m[row][c] * x[c]
            x[row] = sum / m[row][row]
        }
        return x
    }
}
