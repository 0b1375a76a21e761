/*
 * Draws a ShareCardContent onto a fixed-size ARGB bitmap, writes it as a PNG into the app cache,
 * and passes a FileProvider URI with the share text to the system chooser. share calls render,
 * which paints the backdrop, wordmark, hero number and caption from top to bottom. A running y
 * coordinate carries each line's bottom edge to the next line. If any step of producing the image
 * throws, the share falls back to a text-only send.
 */
package com.galveno.pushclock.ui.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import com.galveno.pushclock.R
import java.io.File
import java.io.FileOutputStream

/**
 * Renders a stat share card to a shareable PNG and opens the system share sheet with it.
 *
 * The card is a 1024x1280 bitmap drawn with android.graphics.Canvas.
 */
object ShareCard {

    private const val WIDTH = 1024
    private const val HEIGHT = 1280
    /**
     * SCALE multiplies only the hero text size, so the hero starts at 148 * 2 = 296px before any
     * width shrinking.
     */
    private const val SCALE = 2f

    /** Renders [content] to a PNG and opens the system share sheet with it. */
    fun share(context: Context, content: ShareCardContent, text: String) {
        // Directory creation, rendering, compression and URI lookup all run inside runCatching, so
        // an exception from any of them gives a null URI instead of ending the share.
        val imageUri = runCatching {
            val dir = File(context.cacheDir, "share_cards").apply { mkdirs() }
            // The file name is fixed, so each share overwrites the card written by the previous
            // one.
            val file = File(dir, "pushclock_card.png")
            FileOutputStream(file).use { stream ->
                render(context, content).compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            // The authority is built from the package name and must match the app's FileProvider
            // declaration; if getUriForFile throws, the share goes out as text only.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }.getOrNull()

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            if (imageUri != null) {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, imageUri)
                // The URI is put in clipData as well as EXTRA_STREAM so that
                // FLAG_GRANT_READ_URI_PERMISSION covers it.
                clipData = ClipData.newRawUri(null, imageUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                // Without an image, the intent carries only EXTRA_TEXT as plain text.
                type = "text/plain"
            }
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val chooser = Intent.createChooser(sendIntent, null).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(chooser)
    }

    private fun render(context: Context, content: ShareCardContent): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Backdrop artwork stretched over the whole card.
        val backdrop = ResourcesCompat.getDrawable(context.resources, content.backdrop, null)!!
        backdrop.setBounds(0, 0, WIDTH, HEIGHT)
        backdrop.draw(canvas)

        // Wordmark at the top.
        var y = 96f
        // drawCentered returns top plus descent minus ascent, so y ends up just below the
        // wordmark.
        y = canvas.drawCentered("PUSHCLOCK", y) {
            typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
            textSize = 60f
            color = 0xE6FFFFFF.toInt()
        }
        y += 48f

        // Hero number, with a width guard so big numbers never overflow the card.
        val heroText = content.heroText
        val heroPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = nunitoSemiBold(context)
            textSize = 148f * SCALE
            color = Color.WHITE
            setShadowLayer(16f, 0f, 6f, 0x59000000)
        }
        // This leaves a 48px margin on each side: 1024 - 96 = 928px of usable width.
        val maxHeroWidth = WIDTH - 96f
        val heroWidth = heroPaint.measureText(heroText)
        // The shrink is proportional. For example, a hero measuring 1160px scales by 928 / 1160 =
        // 0.8, so the text size goes from 296 to 236.8 and the text fits in about 928px.
        if (heroWidth > maxHeroWidth) heroPaint.textSize *= (maxHeroWidth / heroWidth)
        // The metrics are read after any shrink so that the vertical offsets match the final text
        // size.
        val heroMetrics = heroPaint.fontMetrics
        // The width is measured again after scaling so the text stays centered. Ascent is
        // negative, so drawing at y - ascent puts the tallest glyphs' top at y.
        canvas.drawText(heroText, (WIDTH - heroPaint.measureText(heroText)) / 2f, y - heroMetrics.ascent, heroPaint)
        y += heroMetrics.descent - heroMetrics.ascent

        // Caption under the number.
        val caption = content.captionText(context).uppercase()
        val captionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = nunitoSemiBold(context)
            textSize = 52f
            // letterSpacing is in ems: 0.15384616 * 52 adds 8px between characters.
            letterSpacing = 0.15384616f
            color = 0xD9FFFFFF.toInt()
            setShadowLayer(12f, 0f, 4f, 0x59000000)
        }
        // Adding the ascent's magnitude turns y into the caption's baseline, which sits directly
        // under the hero with no extra gap.
        y += captionPaint.fontMetrics.let { m -> -m.ascent }
        canvas.drawText(caption, (WIDTH - captionPaint.measureText(caption)) / 2f, y, captionPaint)
        y += captionPaint.fontMetrics.descent // unused remainder
        return bitmap
    }

    /** Draws a single horizontally centered line and returns the y just below it. */
    private inline fun Canvas.drawCentered(
        text: String,
        top: Float,
        maxWidth: Float? = null,
        configure: Paint.() -> Unit,
    ): Float {
        // Each call builds a fresh Paint, so settings made by configure never carry over to other
        // lines.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply(configure)
        if (maxWidth != null) {
            val width = paint.measureText(text)
            if (width > maxWidth) paint.textSize = paint.textSize * (maxWidth / width)
        }
        val metrics = paint.fontMetrics
        drawText(text, (WIDTH - paint.measureText(text)) / 2f, top - metrics.ascent, paint)
        return top + (metrics.descent - metrics.ascent)
    }

    /** The bundled Nunito variable font at SemiBold weight. */
    private fun nunitoSemiBold(context: Context): Typeface {
        // If the font resource cannot be loaded, the system default typeface is used.
        val base = ResourcesCompat.getFont(context, R.font.nunito_variable) ?: Typeface.DEFAULT
        return Typeface.create(base, 600, false)
    }
}
