/*
 * Plots marker points as pins on a dark panel, projecting each point's x and z coordinates onto
 * the panel's width and height. onDraw paints the background, border and grid. It then shows
 * either an empty-state message or, for each point, a pin and a label, with coordinates normalized
 * to fit the plot area. One shared Paint switches between STROKE and FILL. Every path out of
 * onDraw resets it to FILL, so the next background fill is solid.
 */
package com.galnovik.moxingchuliar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class QrDistributionView(
    context: Context,
    private val points: List<DashboardActivity.QrMarkerPoint>,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(226, 232, 240)
        textSize = 12f * resources.displayMetrics.scaledDensity
        typeface = Typeface.DEFAULT_BOLD
    }
    private val mutedTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(148, 163, 184)
        textSize = 13f * resources.displayMetrics.scaledDensity
    }
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = Color.rgb(15, 23, 42)
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), 14f, 14f, paint)
        val pad = 28f * resources.displayMetrics.density
        // The plot area is inset 28dp from each edge.
        bounds.set(pad, pad, width - pad, height - pad)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f * resources.displayMetrics.density
        paint.color = Color.rgb(71, 85, 105)
        canvas.drawRoundRect(bounds, 10f, 10f, paint)
        drawGrid(canvas)

        // Restores FILL before the early return, keeping the style rule.
        if (points.isEmpty()) {
            canvas.drawText("暂无二维码点位", bounds.left + 22f, bounds.centerY(), mutedTextPaint)
            paint.style = Paint.Style.FILL
            return
        }
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minZ = points.minOf { it.z }
        val maxZ = points.maxOf { it.z }
        // The 0.5 minimum keeps the division finite when all points share an x or z value; a lone
        // point then maps to the top-left of the plot area.
        val spanX = (maxX - minX).coerceAtLeast(0.5f)
        val spanZ = (maxZ - minZ).coerceAtLeast(0.5f)
        points.forEachIndexed { index, point ->
            val nx = (point.x - minX) / spanX
            val nz = (point.z - minZ) / spanZ
            // Pins keep a 24px margin. For example, nx = 0.5 on a 400px-wide area gives left + 24
            // + 176 = left + 200, the centre.
            val x = bounds.left + 24f + nx * (bounds.width() - 48f)
            // Larger z values land lower on screen.
            val y = bounds.top + 24f + nz * (bounds.height() - 48f)
            drawQrPin(canvas, x, y)
            // Labels are cut to 12 characters; a blank label falls back to a 1-based index name.
            val label = point.label.take(12).ifBlank { "QR-${index + 1}" }
            // Clamps the label to start at least 92px from the right edge and at least 18px below
            // the top.
            canvas.drawText(label, minOf(x + 14f, bounds.right - 92f), maxOf(bounds.top + 18f, y - 12f), textPaint)
        }
        // drawQrPin leaves the style as STROKE, so FILL is restored here.
        paint.style = Paint.Style.FILL
    }

    private fun drawGrid(canvas: Canvas) {
        // Relies on the STROKE style set by onDraw. Four lines each way split the area into
        // fifths, at 20%, 40%, 60% and 80%.
        paint.color = Color.argb(90, 51, 65, 85)
        paint.strokeWidth = 1f
        repeat(4) { index ->
            val step = index + 1
            val x = bounds.left + bounds.width() * step / 5f
            canvas.drawLine(x, bounds.top, x, bounds.bottom, paint)
            val y = bounds.top + bounds.height() * step / 5f
            canvas.drawLine(bounds.left, y, bounds.right, y, paint)
        }
    }

    // Map pin with a small QR-like glyph drawn on its head.
    private fun drawQrPin(canvas: Canvas, x: Float, y: Float) {
        // The tip sits 20px below (x, y). The head is an arc of radius 13 centred at (x, y - 9),
        // and the glyph is a white square holding four dark blocks.
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(14, 165, 233)
        val path = Path()
        path.moveTo(x, y + 20f)
        path.lineTo(x - 11f, y + 2f)
        path.arcTo(RectF(x - 13f, y - 22f, x + 13f, y + 4f), 145f, 250f, false)
        path.close()
        canvas.drawPath(path, paint)
        paint.color = Color.WHITE
        canvas.drawRoundRect(x - 8f, y - 17f, x + 8f, y - 1f, 2f, 2f, paint)
        paint.color = Color.rgb(15, 23, 42)
        canvas.drawRect(x - 6f, y - 15f, x - 2f, y - 11f, paint)
        canvas.drawRect(x + 2f, y - 15f, x + 6f, y - 11f, paint)
        canvas.drawRect(x - 6f, y - 7f, x - 2f, y - 3f, paint)
        canvas.drawRect(x + 1f, y - 8f, x + 6f, y - 3f, paint)
        // Leaves STROKE set; onDraw restores FILL after the loop.
        paint.style = Paint.Style.STROKE
    }
}
