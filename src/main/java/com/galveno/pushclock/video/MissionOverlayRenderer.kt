/*
 * Draws a share-image overlay: a transparent bitmap darkened toward the bottom by a gradient
 * scrim, with three lines of shadowed monospace text stacked above a bottom inset. Every size is
 * defined against a 720-pixel reference width and multiplied by width / 720. Each line is a list
 * of styled runs that fit shrinks and, if needed, truncates to the space between the edge insets,
 * and drawTextBlock then stacks the fitted lines upward from the bottom.
 */
package com.galveno.pushclock.video

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils

object MissionOverlayRenderer {

    /**
     * A 1080-pixel-wide bitmap gives scale 1.5, so text becomes 30 px and each edge inset 84 px.
     */
    private const val REFERENCE_WIDTH = 720f

    private const val TEXT_SIZE = 20f
    private const val LINE_SPACING = 10f
    private const val EDGE_INSET = 56f
    private const val BOTTOM_INSET = 88f

    // Letter spacing in ems
    private const val TRACKING_EM = 0.075f

    /**
     * Floor for fit's shrink: text never drops below 70% of the scaled size.
     */
    private const val MIN_SCALE = 0.7f

    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val WHITE_75 = 0xBFFFFFFF.toInt()
    private const val SHADOW = 0x99000000.toInt()

    fun render(data: MissionShareData, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val scale = width / REFERENCE_WIDTH

        drawScrim(canvas, width, height)
        drawTextBlock(canvas, width, height, scale, data)

        return bitmap
    }

    private fun drawScrim(canvas: Canvas, width: Int, height: Int) {
        // Clear over the top 60% of the height, then ramps to half-opaque black at the bottom
        // edge.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                intArrayOf(0x00000000, 0x00000000, 0x80000000.toInt()),
                floatArrayOf(0f, 0.6f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    private fun drawTextBlock(
        canvas: Canvas,
        width: Int,
        height: Int,
        scale: Float,
        data: MissionShareData
    ) {
        val lines = listOf(
            listOf(Run("${data.formattedDate} · ${data.formattedClockTime}", false, WHITE_75)),
            listOf(Run("ALARM DISMISSED · ${data.missionLine}", false, WHITE)),
            listOf(
                Run("DAY ${data.streak} · ", false, WHITE_75),
                Run("PUSHCLOCK", true, WHITE)
            )
        )

        val maxWidth = width - (EDGE_INSET * 2f * scale)
        val textSize = TEXT_SIZE * scale
        val lineSpacing = LINE_SPACING * scale

        val fittedLines = lines.map { runs -> fit(runs, textSize, maxWidth) }

        // Gaps count only between lines (n - 1), so the last line's bottom lands exactly
        // BOTTOM_INSET above the bitmap's bottom.
        val totalHeight = fittedLines.sumOf { it.height.toDouble() }.toFloat() +
            lineSpacing * (fittedLines.size - 1)

        var y = height - (BOTTOM_INSET * scale) - totalHeight

        for (line in fittedLines) {
            var x = EDGE_INSET * scale
            for ((run, paint) in line.runs) {
                paint.setShadowLayer(4f * scale, 0f, 1f * scale, SHADOW)
                // y marks the line's top; ascent is negative, so subtracting it moves down to the
                // baseline.
                canvas.drawText(run.text, x, y - paint.fontMetrics.ascent, paint)
                // Each run starts where the previous one's measured width ends, so runs join with
                // no extra gap.
                x += paint.measureText(run.text)
            }
            y += line.height + lineSpacing
        }
    }

    private fun fit(runs: List<Run>, textSize: Float, available: Float): Line {
        var size = textSize
        var paints = runs.map { paintFor(it, size) }
        var width = runs.indices.sumOf { paints[it].measureText(runs[it].text).toDouble() }.toFloat()

        if (width > available) {
            // With textSize 20 and available 600, a 800-wide line gives 15; a 1000-wide line gives
            // 12, which is raised to 14 and may still overflow.
            size = (available / width * textSize).coerceAtLeast(textSize * MIN_SCALE)
            paints = runs.map { paintFor(it, size) }
            width = runs.indices.sumOf { paints[it].measureText(runs[it].text).toDouble() }.toFloat()
        }

        var laidOutRuns = runs
        if (width > available) {
            // Only the last run is shortened; earlier runs keep their full width, and remaining
            // clamps at 0 when they already fill the line.
            val prefixWidth = runs.dropLast(1).indices.sumOf {
                paints[it].measureText(runs[it].text).toDouble()
            }.toFloat()
            val lastRun = runs.last()
            val remaining = (available - prefixWidth).coerceAtLeast(0f)
            val ellipsized = TextUtils.ellipsize(
                lastRun.text,
                TextPaint(paints.last()),
                remaining,
                TextUtils.TruncateAt.END
            ).toString()
            laidOutRuns = runs.dropLast(1) + lastRun.copy(text = ellipsized)
        }

        // All paints share one size, so the height comes from the first run's metrics.
        val metrics = paints.first().fontMetrics
        return Line(
            runs = laidOutRuns.indices.map { laidOutRuns[it] to paints[it] },
            height = metrics.descent - metrics.ascent
        )
    }

    private fun paintFor(run: Run, textSize: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = monospace(weight = if (run.bold) 900 else 600)
        this.textSize = textSize
        color = run.color
        letterSpacing = TRACKING_EM
    }

    private fun monospace(weight: Int): Typeface =
        Typeface.create(Typeface.MONOSPACE, weight, false)

    private class Line(val runs: List<Pair<Run, Paint>>, val height: Float)

    private data class Run(val text: String, val bold: Boolean, val color: Int)
}
