/*
 * Draws a detected pose as a white stick figure over a camera image area and, when switched on,
 * colored dots with confidence labels at each joint. Joint coordinates are treated as fractions of
 * the image size and mapped onto the image, which is aspect-fit and centered in the canvas. Bones
 * fade when either end's confidence is below 0.5 and are skipped below 0.15. The labels are
 * toggled through LocalShowJointConfidence, which defaults to off.
 */
package com.galveno.pushclock.ui.mission

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Size
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.camera.DetectedJoint
import com.galveno.pushclock.camera.DetectedPose
import com.galveno.pushclock.ui.theme.AppTheme
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import androidx.compose.ui.graphics.Color as ComposeColor

@Composable
fun SkeletonOverlay(
    pose: DetectedPose?,
    imageSize: Size,
    modifier: Modifier = Modifier,
) {
    val showConfidence = LocalShowJointConfidence.current
    val theme = AppTheme.current
    Canvas(modifier) {
        // Returning here keeps the scale below from dividing by a zero image width or height; a
        // null pose simply leaves the canvas empty.
        if (pose == null || imageSize.width == 0 || imageSize.height == 0) return@Canvas
        val iw = imageSize.width.toFloat()
        val ih = imageSize.height.toFloat()
        // Example: a 1080x1920 canvas with a 480x640 image gives scale min(2.25, 3.0) = 2.25, so
        // the image spans 1080x1440, dx = 0 and dy = (1920 - 1440) / 2 = 240.
        val scale = min(size.width / iw, size.height / ih)
        val dx = (size.width - iw * scale) / 2f
        val dy = (size.height - ih * scale) / 2f

        // Maps a normalized joint position onto the aspect-fit, centered image area.
        fun map(p: DetectedJoint): Offset = Offset(
            x = p.x * iw * scale + dx,
            y = p.y * ih * scale + dy,
        )

        val minConfidence = 0.15f
        // Alpha rises linearly up to full at 0.5, so confidence 0.3 gives 0.6.
        fun opacity(j: DetectedJoint): Float =
            if (j.confidence >= 0.5f) 1f else max(0f, j.confidence / 0.5f)

        // Dots and labels are drawn even below minConfidence, in the danger color; only bones are
        // dropped at that level.
        fun confidenceColor(confidence: Float): ComposeColor = when {
            confidence >= 0.5f -> theme.success
            confidence >= minConfidence -> theme.goldBright
            else -> theme.danger
        }

        // The line takes the alpha of its weaker end, so joints at 0.9 and 0.3 give a bone at 0.6.
        fun bone(a: DetectedJoint?, b: DetectedJoint?) {
            if (a == null || b == null) return
            if (a.confidence < minConfidence || b.confidence < minConfidence) return
            drawLine(
                color = ComposeColor.White,
                start = map(a),
                end = map(b),
                strokeWidth = 5.dp.toPx(),
                alpha = minOf(opacity(a), opacity(b)),
            )
        }

        // Arms + torso.
        bone(pose.leftShoulder, pose.rightShoulder)
        bone(pose.leftShoulder, pose.leftElbow)
        bone(pose.leftElbow, pose.leftWrist)
        bone(pose.rightShoulder, pose.rightElbow)
        bone(pose.rightElbow, pose.rightWrist)
        bone(pose.leftShoulder, pose.leftHip)
        bone(pose.rightShoulder, pose.rightHip)
        bone(pose.leftHip, pose.rightHip)

        // Legs + feet.
        bone(pose.leftHip, pose.leftKnee)
        bone(pose.leftKnee, pose.leftAnkle)
        bone(pose.rightHip, pose.rightKnee)
        bone(pose.rightKnee, pose.rightAnkle)
        bone(pose.leftAnkle, pose.leftHeel)
        bone(pose.leftHeel, pose.leftFootIndex)
        bone(pose.leftAnkle, pose.leftFootIndex)
        bone(pose.rightAnkle, pose.rightHeel)
        bone(pose.rightHeel, pose.rightFootIndex)
        bone(pose.rightAnkle, pose.rightFootIndex)

        if (showConfidence) {
            val joints = listOf(
                "LS" to pose.leftShoulder,
                "RS" to pose.rightShoulder,
                "LE" to pose.leftElbow,
                "RE" to pose.rightElbow,
                "LW" to pose.leftWrist,
                "RW" to pose.rightWrist,
                "LH" to pose.leftHip,
                "RH" to pose.rightHip,
                "LK" to pose.leftKnee,
                "RK" to pose.rightKnee,
                "LA" to pose.leftAnkle,
                "RA" to pose.rightAnkle,
                "LHE" to pose.leftHeel,
                "RHE" to pose.rightHeel,
                "LF" to pose.leftFootIndex,
                "RF" to pose.rightFootIndex,
            )
            val dotRadius = 3.dp.toPx()
            // Text is drawn on the native Android canvas, which needs an android.graphics.Paint
            // for size, typeface and color.
            val labelPaint = Paint().apply {
                isAntiAlias = true
                textSize = 11.dp.toPx()
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            }
            val labelBg = Paint().apply { color = Color.argb(140, 0, 0, 0) }
            val metrics = labelPaint.fontMetrics
            // Ascent is negative, so this is the full height from the top of the glyphs to the
            // bottom of the descenders.
            val labelHeight = metrics.descent - metrics.ascent
            val canvas = drawContext.canvas

            for ((label, j) in joints) {
                if (j == null) continue
                val center = map(j)
                val color = confidenceColor(j.confidence)
                drawCircle(color = color, radius = dotRadius, center = center)

                // Locale.US keeps a dot as the decimal separator on every device, giving labels
                // such as "LK 0.87".
                val text = "$label ${"%.2f".format(Locale.US, j.confidence)}"
                val textW = labelPaint.measureText(text)
                // The label starts 6 px right of the dot and is centered on it vertically; its
                // background extends 2 px sideways and 1 px up and down.
                val tx = center.x + 6f
                val ty = center.y - labelHeight / 2f
                canvas.nativeCanvas.drawRoundRect(
                    tx - 2f,
                    ty - 1f,
                    tx + textW + 2f,
                    ty + labelHeight + 1f,
                    3f,
                    3f,
                    labelBg,
                )
                // The paint is shared by every label, so its color must be set again for each
                // joint before drawing.
                labelPaint.color = color.toArgb()
                // Using ty minus the ascent as the baseline puts the top of the text at ty, inside
                // the background box.
                canvas.nativeCanvas.drawText(text, tx, ty - metrics.ascent, labelPaint)
            }
        }
    }
}

/** Toggles [SkeletonOverlay]'s per-joint confidence labels. */
val LocalShowJointConfidence: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
