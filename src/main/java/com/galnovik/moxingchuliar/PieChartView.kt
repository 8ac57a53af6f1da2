/*
 * Draws a four-slice donut chart with a legend beside it. setValues replaces the labeled counts,
 * clamping negatives to zero, and calls invalidate so that onDraw repaints. onDraw sizes the pie
 * from the view's dimensions and sweeps the slices clockwise from the top. It then covers the
 * centre with a hole and writes each label with its count in a legend to the right. Until
 * setValues is called, the last slice fills the whole circle.
 */
package com.galnovik.moxingchuliar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class PieChartView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(51, 65, 85)
        textSize = 12f * resources.displayMetrics.scaledDensity
        typeface = Typeface.DEFAULT_BOLD
    }
    private val rect = RectF()
    /**
     * Entries pair with colors by index, so both lists must keep exactly four entries.
     */
    private var values = listOf("完工" to 0, "验收" to 0, "整改" to 0, "未完成" to 100)
    private val colors = listOf(
        Color.rgb(96, 165, 250),
        Color.rgb(34, 197, 94),
        Color.rgb(248, 113, 113),
        Color.rgb(71, 85, 105),
    )

    fun setValues(completed: Int, accepted: Int, rectifying: Int, pending: Int) {
        values = listOf(
            "完工" to completed.coerceAtLeast(0),
            "验收" to accepted.coerceAtLeast(0),
            "整改" to rectifying.coerceAtLeast(0),
            "未完成" to pending.coerceAtLeast(0),
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The diameter is the smaller of 72% of the height and 34% of the width; for example, a
        // 1000x400 px view gives min(288, 340) = 288.
        val size = (height * 0.72f).coerceAtMost(width * 0.34f)
        val left = paddingLeft + 8f
        val top = (height - size) / 2f
        rect.set(left, top, left + size, top + size)
        // The floor of 1 avoids dividing by zero when every count is zero; all sweeps are then 0
        // and only the hole is drawn.
        val total = values.sumOf { it.second }.coerceAtLeast(1)
        // -90 degrees is the 12 o'clock position, and positive sweeps run clockwise.
        var start = -90f
        values.forEachIndexed { index, (_, value) ->
            paint.color = colors[index]
            // Float division. For example, counts 30, 10, 0, 60 give sweeps of 108, 36, 0 and 216
            // degrees.
            val sweep = 360f * value / total
            canvas.drawArc(rect, start, sweep, true, paint)
            start += sweep
        }
        // Center hole turns the pie into a donut.
        paint.color = Color.rgb(17, 24, 39)
        canvas.drawCircle(rect.centerX(), rect.centerY(), size * 0.25f, paint)

        val density = resources.displayMetrics.density
        // Legend rows start 22dp below the pie's top and are spaced 26dp apart, in a column 24dp
        // right of the pie.
        var y = top + 22f * density
        val legendX = left + size + 24f * density
        values.forEachIndexed { index, (name, value) ->
            paint.color = colors[index]
            canvas.drawRoundRect(legendX, y - 11f * density, legendX + 16f * density, y + 5f * density, 4f * density, 4f * density, paint)
            canvas.drawText("$name  $value", legendX + 26f * density, y + 4f * density, labelPaint)
            y += 26f * density
        }
    }
}
