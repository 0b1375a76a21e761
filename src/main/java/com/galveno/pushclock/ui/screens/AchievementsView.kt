/*
 * Builds the achievements screen as a full-screen dialog with an opaque theme background.
 * AchievementsView counts the unlocked badges once and passes that number to the header's share
 * message, the hero plates and the stat pills, so all three show the same figure. Everything below
 * the header sits in one three-column lazy grid. The first three grid items span the full row: the
 * title, the hero plates and the stat pills. One BadgeCell per achievement follows. Sharing is
 * started from the header and runs in a coroutine on the IO dispatcher, tied to the screen's
 * composition.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Achievement
import com.galveno.pushclock.models.AchievementStats
import com.galveno.pushclock.ui.components.AchievementMedallion
import com.galveno.pushclock.ui.components.StrokedNumber
import com.galveno.pushclock.ui.components.achievementSubtitle
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Edge length of each hero plate. The numeral box inside is a fraction of this size, so changing
 * it rescales the numerals with the art.
 */
private val PLATE_SIZE = 96.dp
/**
 * Height of the slot that holds the progress bar in the badges pill. It matches a caption row, so
 * the progress bar takes up the same height as the "longest streak" caption in the other pill.
 */
private val CAPTION_ROW_HEIGHT = 18.dp

/**
 * Achievements screen, shown as a full-screen dialog with an opaque background:
 * a header, the hero stats, the stat pills and the badge grid.
 */
@Composable
fun AchievementsView(stats: AchievementStats, onDismiss: () -> Unit) {
    // Computed once per composition and handed to every section, so the header, hero and pills
    // cannot disagree about the count.
    val unlockedCount = Achievement.unlockedCount(stats)
    // Turning off the platform default width lets the dialog's content fill the whole window
    // instead of the narrow standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The opaque surface hides whatever screen is behind the dialog.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = AppTheme.current.background,
        ) {
            // The header stays outside the grid, so it stays put while the grid below it scrolls.
            Column(modifier = Modifier.fillMaxSize()) {
                HeaderRow(stats, unlockedCount, onDismiss)
                // With three fixed columns, each badge cell gets one third of the width left after
                // the screen margins and the two horizontal gaps.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = Spacing.screenMargin,
                        top = Spacing.sm,
                        end = Spacing.screenMargin,
                        bottom = Spacing.xxl,
                    ),
                    verticalArrangement = Arrangement.spacedBy(Spacing.xl),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // maxLineSpan is 3 here, so each of these items takes a whole row ahead of the
                    // badges.
                    item(span = { GridItemSpan(maxLineSpan) }) { BadgeLegend() }
                    item(span = { GridItemSpan(maxLineSpan) }) { HeroRow(stats, unlockedCount) }
                    item(span = { GridItemSpan(maxLineSpan) }) { StatPills(stats, unlockedCount) }
                    // Each badge's unlocked state is checked against the same stats snapshot that
                    // the header and hero use.
                    val all = Achievement.all
                    items(all) { achievement -> BadgeCell(achievement, achievement.isUnlocked(stats)) }
                }
            }
        }
    }
}

// region Header

/** The grid's "Achievements" title, a full-span item that scrolls with the badges. */
@Composable
private fun LazyGridItemScope.BadgeLegend() {
    ComposableSingletonsAchievementsView.achievementsTitle(this)
}

/** Bare header row: close at the leading edge, share at the trailing — no title. */
@Composable
private fun HeaderRow(stats: AchievementStats, earnedCount: Int, onDismiss: () -> Unit) {
    // The context is read during composition, because the share click runs later outside
    // composition and cannot read composition locals there.
    val ctx = LocalContext.current
    // This scope is cancelled when the header leaves composition, so a share still running when
    // the dialog closes is cancelled with it.
    val scope = rememberCoroutineScope()
    // Built on every recomposition from the current counts, so the share action always sends the
    // numbers on screen. For example, with 5 of 20 badges earned and a 3-day streak, the arguments
    // are 5, 20 and 3.
    val shareMessage =
        String.format(
            tr("I've earned %lld/%lld badges and a %lld-day streak on PushClock."),
            earnedCount,
            Achievement.all.size,
            stats.currentStreak,
        )
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.screenMargin)
                .padding(top = Spacing.md, bottom = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flexible spacer pushes the share glyph to the trailing edge, leaving the middle of
        // the header empty.
        HeaderGlyph(Icons.Filled.Close, tr("Close"), onDismiss)
        Spacer(Modifier.weight(1f))
        HeaderGlyph(Icons.Filled.Share, tr("Share")) {
            // Share off the main thread.
            scope.launch(Dispatchers.IO) {
                // The message is formatted on the main thread before launch. Only the share work
                // itself runs on the IO dispatcher.
                shareAchievements(ctx, earnedCount, shareMessage)
            }
        }
    }
}

/** 36 dp circular surface with a tinted glyph, clickable on the outer 44 dp box. */
@Composable
private fun HeaderGlyph(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // The 44 dp outer box is the touch target, and its circular clip shapes the press feedback.
    // The visible 36 dp circle inside leaves a 4 dp margin on every side that can still be tapped.
    Box(
        modifier =
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .pressable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The inner circle carries only the surface colour and the icon. Clicks are handled by the
        // outer box.
        Box(
            modifier =
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(AppTheme.current.surface),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = contentDescription,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

// endregion

// region Hero

/**
 * The two hero stats, current streak and badges earned, each with its count drawn
 * on plate art and a caption below.
 */
@Composable
private fun HeroRow(stats: AchievementStats, earnedCount: Int) {
    // Each column has weight 1, so both plates get equal width whatever their captions measure.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The flame opening is 54% of the plate: the numeral box is 96 × 0.54 ≈ 51.8 dp wide
            // and 51.8 × 0.76 ≈ 39.4 dp tall, shifted 2 dp to the right.
            HeroPlate(
                art = R.drawable.stat_plate_flame,
                count = stats.currentStreak,
                openingFraction = 0.54f,
                numeralNudge = 2.dp,
                accessibilityLabel = String.format(tr("%lld day streak"), stats.currentStreak),
            )
            Text(
                text = tr("Day Streak"),
                style = AppType.subtext,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The laurel opening is 50% of the plate: the numeral box is 48 dp wide and 48 × 0.76
            // ≈ 36.5 dp tall, shifted 2 dp to the left.
            HeroPlate(
                art = R.drawable.stat_plate_laurel,
                count = earnedCount,
                openingFraction = 0.50f,
                numeralNudge = (-2).dp,
                accessibilityLabel = String.format(tr("%lld badges earned"), earnedCount),
            )
            Text(
                text = tr("Badges earned"),
                style = AppType.subtext,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A plate image with its count drawn inside the plate's opening. */
@Composable
private fun HeroPlate(
    art: Int,
    count: Int,
    openingFraction: Float,
    numeralNudge: Dp,
    accessibilityLabel: String,
) {
    val t = AppTheme.current
    Box(
        modifier =
            Modifier
                .size(PLATE_SIZE)
                // The numeral inside carries no semantics of its own.
                .clearAndSetSemantics { contentDescription = accessibilityLabel },
        contentAlignment = Alignment.Center,
    ) {
        // The art is decorative, so it has no description. The Box's label speaks for the whole
        // plate.
        Image(
            painter = painterResource(art),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // The numeral is drawn in the theme's gold fill and outline with a fixed dark shadow
        // colour. These colours do not change with the theme's background.
        StrokedNumber(
            number = count,
            fill = t.goldBright,
            outline = t.goldDeep,
            shadow = Color(0xFF2A0800),
            // Sized to the plate's opening and shifted sideways to sit centred in the art.
            modifier =
                Modifier
                    .width(PLATE_SIZE * openingFraction)
                    .height(PLATE_SIZE * openingFraction * 0.76f)
                    .offset(x = numeralNudge),
        )
    }
}

// endregion

// region Stats row

/** Longest streak and badge progress, shown as two equal-height pills. */
@Composable
private fun StatPills(stats: AchievementStats, earnedCount: Int) {
    val t = AppTheme.current
    // Intrinsic max height sizes the row to its taller pill. That lets both pills fill the same
    // height even when one pill's headline wraps.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // The flame pill shows the longest streak, while the hero shows the current streak.
        StatPill(Icons.Filled.LocalFireDepartment, t.flameDeep, Modifier.weight(1f)) {
            Text(
                text = String.format(tr("%lld days"), stats.longestStreak),
                style = AppType.headline,
            )
            Text(
                text = tr("longest streak"),
                style = AppType.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The badges pill repeats the earned count as a fraction and adds a progress bar.
        StatPill(Icons.Filled.MilitaryTech, t.goldDeep, Modifier.weight(1f)) {
            Text(
                text = String.format(tr("%lld/%lld badges"), earnedCount, Achievement.all.size),
                style = AppType.headline,
            )
            // Fixed-height slot for the progress bar, matching a caption row.
            Box(
                modifier = Modifier.fillMaxWidth().height(CAPTION_ROW_HEIGHT),
                contentAlignment = Alignment.Center,
            ) {
                // The divisor is at least 1, so an empty achievement list gives 0 instead of
                // dividing by zero. For example, 5 earned out of 20 gives 0.25. The gap and stop
                // indicator are turned off, so the bar draws as one rounded track with a gold
                // fill.
                LinearProgressIndicator(
                    progress = {
                        earnedCount.toFloat() / Achievement.all.size.coerceAtLeast(1)
                    },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                    color = t.goldBright,
                    trackColor = AppTheme.current.separator,
                    strokeCap = StrokeCap.Round,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
            }
        }
    }
}

/** One stat pill: a tinted icon beside a column of content on a card surface. */
@Composable
private fun StatPill(
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first, so the weight it carries applies before this pill's own
    // height, card background and padding.
    Row(
        modifier =
            modifier
                .fillMaxHeight() // requires parent Row with height(IntrinsicSize.Max)
                .cardSurface()
                .padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // The icon has no description because the text beside it already says what the pill shows.
        Icon(
            icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(22.dp),
        )
        // The weighted column takes the width left after the icon and spacing, so long text wraps
        // inside the pill instead of pushing the icon out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

// endregion

// region Badge cell

/**
 * One badge in the grid: its medallion, title and subtitle. The title shrinks
 * to fit on a single line.
 */
@Composable
internal fun BadgeCell(
    achievement: Achievement,
    unlocked: Boolean,
) {
    // The cell fills no fixed width, so its width comes from the grid column, and the medallion
    // and texts centre within it.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // The unlocked flag is passed on, so the medallion can draw the locked and unlocked states
        // differently.
        AchievementMedallion(achievement, unlocked)
        // Unlocked titles use the stronger onSurface colour, and locked ones use the muted
        // variant. Auto-size tries font sizes from 15 sp down to 12 sp to keep the title on one
        // line. Below 12 sp it stops shrinking, and the single-line limit clips the title.
        Text(
            text = tr(achievement.title),
            style = AppType.subtext,
            color =
                if (unlocked) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            maxLines = 1,
            autoSize =
                TextAutoSize.StepBased(
                    minFontSize = 12.sp,
                    maxFontSize = 15.sp,
                ),
        )
        // The subtitle has no line limit and is centred, so cells in the same row can end up with
        // different heights.
        Text(
            text = achievementSubtitle(achievement),
            style = AppType.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

// endregion
