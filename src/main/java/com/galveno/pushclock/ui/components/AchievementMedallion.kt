/*
 * Renders an achievement badge in Compose: the achievement's image art when present, otherwise a
 * drawn coin, each dimmed and grayed out while locked. The outer composable replaces all child
 * semantics with one spoken label built from the translated title, the requirement subtitle and
 * the lock state. The coin takes its palette from the theme swatches for the achievement's tint,
 * uses the middle swatch for the face and the ribbon, and strokes a diagonal gradient rim. Helpers
 * format the subtitle by requirement kind, turn colors gray and build the rim brush.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Achievement
import com.galveno.pushclock.models.AchievementRequirement
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.getThemedColors

/**
 * Used by both the image path and the coin path, so locked badges dim by the same amount either
 * way.
 */
private const val LOCKED_ALPHA = 0.45f

/** Collectible achievement badge: the [Achievement.badgeArt] image when the
 *  achievement has one, otherwise a drawn coin (themed rim + emoji +
 *  threshold ribbon). Locked badges are desaturated and dimmed. */
@Composable
fun AchievementMedallion(
    achievement: Achievement,
    unlocked: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 96.dp,
) {
    val description = achievementAccessibilityLabel(achievement, unlocked)

    // clearAndSetSemantics drops whatever the image and the emoji text would expose, leaving only
    // this label.
    Box(
        modifier = modifier.size(size).clearAndSetSemantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        val art = achievement.badgeArt
        if (art != null) {
            // remember builds the grayscale filter once and keeps it across recompositions, even
            // when unlocked changes.
            val desaturation = remember {
                ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
            }
            Image(
                painter = painterResource(art),
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Fit,
                alpha = if (unlocked) 1f else LOCKED_ALPHA,
                colorFilter = if (unlocked) null else desaturation,
            )
        } else {
            // Coin sets its alpha on its outer box, so the rim, face and ribbon all fade together.
            Coin(achievement = achievement, unlocked = unlocked, size = size)
        }
    }
}

/** Drawn fallback medallion for achievements without badge art. */
@Composable
private fun Coin(achievement: Achievement, unlocked: Boolean, size: Dp) {
    // Locked = same swatches, just desaturated.
    val colors = getThemedColors(achievement.tint).let { swatches ->
        if (unlocked) swatches else swatches.map { it.desaturated() }
    }
    // Picks the middle swatch: index 1 of 3, index 2 of 4, index 0 of 1. The list must hold at
    // least one swatch, and rimBrush relies on that too.
    val themeColor = colors[colors.size / 2]
    // Rim width scales with the badge: a 96dp badge gets an 8.64dp rim.
    val rim = size * 0.09f

    Box(
        modifier = Modifier.size(size).alpha(if (unlocked) 1f else LOCKED_ALPHA),
        contentAlignment = Alignment.Center,
    ) {
        // Themed gradient rim drawn around a tinted face.
        Box(
            modifier = Modifier
                .size(size)
                .drawBehind {
                    // A stroke is centred on its radius, so half the rim width is taken off each
                    // side. For 96dp this gives a radius of 43.68dp, and the stroke spans 39.36dp
                    // to 48dp, staying inside the bounds. Here this.size is the draw area, not the
                    // Dp parameter.
                    drawCircle(
                        brush = rimBrush(colors),
                        radius = (this.size.minDimension - rim.toPx()) / 2f,
                        style = Stroke(width = rim.toPx()),
                    )
                }
                .padding(rim)
                .clip(CircleShape)
                .background(themeColor.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // Emoji size is 42% of the badge's Dp value read as sp: a 96dp badge gives 40.32sp.
            Text(
                text = achievement.emoji,
                style = AppType.stat((size.value * 0.42f).sp),
                textAlign = TextAlign.Center,
            )
        }

        // Threshold ribbon on the rim's bottom edge, shown in both states.
        Text(
            text = achievement.threshold.toString(),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = rim)
                .clip(CircleShape)
                .background(themeColor)
                .padding(horizontal = Spacing.sm, vertical = 2.dp),
            color = Color.White,
            style = AppType.stat(11.sp),
        )
    }
}

/** "3 day streak" / "62 wake-ups". */
@Composable
fun achievementSubtitle(achievement: Achievement): String = when (val req = achievement.requirement) {
    is AchievementRequirement.Streak ->
        tr("%lld day streak").format(req.days)
    is AchievementRequirement.TotalWakes ->
        if (req.count == 1)
            // A count of exactly 1 uses its own singular string, with no format argument.
            tr("1 wake-up")
        else
            tr("%lld wake-ups").format(req.count)
}

/** "Bronze Wing, 3 day streak, Unlocked" — the medallion owns the whole
 *  announcement so TalkBack doesn't read emoji glyphs or the loose siblings. */
@Composable
private fun achievementAccessibilityLabel(achievement: Achievement, unlocked: Boolean): String {
    val state = if (unlocked) tr("Unlocked") else tr("Locked")
    // The title goes through tr as a key, and the subtitle reuses the visible text, so the spoken
    // label matches the screen.
    return "${tr(achievement.title)}, ${achievementSubtitle(achievement)}, $state"
}

private fun Color.desaturated(): Color {
    // Weighted luminance whose weights add up to 1, so white stays white and pure red becomes a
    // gray of 0.213. Alpha is kept, so translucent swatches stay translucent.
    val gray = 0.213f * red + 0.715f * green + 0.072f * blue
    return Color(gray, gray, gray, alpha)
}

/** Diagonal gradient across the rim; a single swatch is paired with a
 *  translucent copy of itself. */
private fun rimBrush(colors: List<Color>): Brush {
    // linearGradient needs at least two colors, so a single swatch is paired with a 60% alpha copy
    // of itself.
    val swatches = if (colors.size > 1) colors else listOf(colors[0], colors[0].copy(alpha = 0.6f))
    // Offset.Infinite puts the end at the far corner of the draw area, so the gradient runs from
    // top-left to bottom-right.
    return Brush.linearGradient(
        colors = swatches,
        start = Offset.Zero,
        end = Offset.Infinite,
    )
}
