package com.galveno.pushclock.ui.components

import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.res.ResourcesCompat
import com.galveno.pushclock.R

private const val STROKE_FRACTION = 0.08f

/**
 * Draws a numeral as a "stroked sticker": an [outline] stroke with a vertical
 * [fill]→[fillBottom] gradient fill on top, built from the TitanOne font's glyph outlines, over
 * an optional hard [shadow] dropped half a stroke width below.
 *
 * The stroke is centered on the glyph path, so half of it bleeds outside the path. The glyph
 * path is therefore scaled uniformly to fit the canvas minus one stroke width of padding on
 * each side, and its bounding box is centered on the canvas.
 */
@Composable
fun StrokedNumber(
  number: Int,
  fill: Color,
  outline: Color,
  modifier: Modifier = Modifier,
  fillBottom: Color = fill,
  shadow: Color? = null,
  strokeFraction: Float = STROKE_FRACTION,
) {
  val context = LocalContext.current
  val typeface =
    remember(context) {
      // Throws if the bundled font cannot be loaded, so a missing font fails loudly instead of
      // falling back.
      ResourcesCompat.getFont(context, R.font.titan_one)!!
    }
  // Rebuild the glyph path only when the displayed value changes, not on every recomposition.
  // Glyph geometry is independent of size/stroke width; normalization to the canvas bounds
  // happens inside Canvas.
  val path =
    remember(number, typeface) {
      val text = number.toString()
      val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
          this.typeface = typeface
          // Only the path's proportions matter; the Canvas rescales it to fit.
          textSize = 200f
        }
      // The baseline sits at y = 0, so the glyph lies mostly at negative y; centering on its
      // bounds later makes that offset irrelevant.
      Path().also { paint.getTextPath(text, 0, text.length, 0f, 0f, it) }
    }

  Canvas(modifier) {
    // Example: a 100 px tall canvas gives an 8 px stroke and 8 px of padding on each side.
    val strokeWidth = size.height * strokeFraction

    val horizontalPadding = strokeWidth
    val verticalPadding = strokeWidth
    // Keeps the scale positive when the canvas is narrower or shorter than two stroke widths.
    val availableWidth = (size.width - horizontalPadding * 2).coerceAtLeast(1f)
    val availableHeight = (size.height - verticalPadding * 2).coerceAtLeast(1f)
    val boundsInCanvas = RectF().also { path.computeBounds(it, true) }
    // An empty ink box would make the scale below divide by zero.
    if (boundsInCanvas.width() <= 0f || boundsInCanvas.height() <= 0f) return@Canvas
    val scale =
      minOf(availableWidth / boundsInCanvas.width(), availableHeight / boundsInCanvas.height())
    // Scale around the ink-box center, then move that center to the canvas center.
    val normalizedInCanvas =
      Path(path).apply {
        transform(
          Matrix().apply {
            setTranslate(-boundsInCanvas.centerX(), -boundsInCanvas.centerY())
            postScale(scale, scale)
            postTranslate(size.width / 2f, size.height / 2f)
          },
        )
      }
    // The gradient spans exactly the placed glyph's vertical extent.
    val gradientSpan = RectF()
    normalizedInCanvas.computeBounds(gradientSpan, true)
    drawContext.canvas.nativeCanvas.run {
      if (shadow != null) {
        drawPath(
          Path(normalizedInCanvas).apply { offset(0f, strokeWidth * 0.5f) },
          Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL_AND_STROKE
            this.strokeWidth = strokeWidth * 2f
            strokeJoin = Paint.Join.ROUND
            color = shadow.toArgb()
          },
        )
      }
      drawPath(
        normalizedInCanvas,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
          style = Paint.Style.STROKE
          // Doubled because the fill painted next covers the inner half, leaving exactly one
          // strokeWidth visible outside the glyph, which matches the padding.
          this.strokeWidth = strokeWidth * 2f
          strokeCap = Paint.Cap.ROUND
          strokeJoin = Paint.Join.ROUND
          color = outline.toArgb()
        },
      )
      // Must come after the stroke so it hides the stroke's inner half.
      drawPath(
        normalizedInCanvas,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
          style = Paint.Style.FILL
          shader =
            LinearGradient(
              0f,
              gradientSpan.top,
              0f,
              gradientSpan.bottom,
              fill.toArgb(),
              fillBottom.toArgb(),
              Shader.TileMode.CLAMP,
            )
        },
      )
    }
  }
}
