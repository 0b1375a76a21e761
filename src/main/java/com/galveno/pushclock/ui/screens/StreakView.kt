/*
 * Shows the user's wake-up streak in a full-screen dialog, built from a `CompletionStore` that
 * supplies the current and longest streak, a status for each calendar day and the freezes left
 * this week. `StreakScreen` holds the one piece of local state, the month being viewed. It turns
 * that month into a map from day of month to `DayStatus`, which both the stat tiles and the
 * calendar grid read. The header and hero take the streak counts, and the share chip hands a
 * formatted message to `shareStreak` on a background dispatcher. The private date helpers at the
 * end assume the viewed month is always the first day of the month at midnight, which
 * `firstOfMonth` and `addMonths` keep true.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galveno.pushclock.R
import com.galveno.pushclock.data.CompletionStore
import com.galveno.pushclock.data.DayStatus
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Weekday
import com.galveno.pushclock.ui.components.LottieAnimationBox
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.LocalAppTheme
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Shared by the day circles and the blank lead-in cells, so every calendar row has the same height
 * whether or not a cell holds a day.
 */
private val DayCellSize = 36.dp

/**
 * Streak screen shown in a full-screen Dialog: header chips, hero with a
 * Lottie flame, personal-best card, month stats, calendar grid, freeze
 * footnote, and a share action.
 */
@Composable
fun StreakView(store: CompletionStore, onDismiss: () -> Unit) {
    // `usePlatformDefaultWidth = false` lets the dialog fill the screen width, and
    // `decorFitsSystemWindows = false` lets it draw under the system bars. That is why the header
    // and the content column apply their own status-bar and navigation-bar padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        StreakScreen(store = store, onDismiss = onDismiss)
    }
}

@Composable
private fun StreakScreen(store: CompletionStore, onDismiss: () -> Unit) {
    val theme = LocalAppTheme.current
    // Starts at the first of the current month at midnight and only changes through the month
    // chevrons, so it always holds day 1 of some month.
    var month by remember { mutableStateOf(firstOfMonth(Date())) }

    // Collected so a completion recorded while the view is open recomposes it.
    val completions by store.completions.collectAsStateWithLifecycle()
    // Read straight from the store on every recomposition rather than remembered. They stay
    // current because the collected `completions` above triggers recomposition when the store
    // changes.
    val streak = store.currentStreak()
    val best = store.longestStreak()
    // Statuses are keyed by day of month (1..N) and recomputed only when the store instance, the
    // shown month or the completions change.
    val statuses = remember(store, month, completions) {
        (1..daysInMonth(month)).associateWith { day -> store.status(dateForDay(month, day)) }
    }

    // The header sits outside the scrolling column, so the close and share chips stay pinned while
    // the hero and calendar scroll beneath them.
    Column(Modifier.fillMaxSize().background(theme.background)) {
        StreakHeader(streak = streak, onDismiss = onDismiss)

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            StreakHero(streak = streak, longest = best)

            Column(
                modifier = Modifier
                    .padding(horizontal = Spacing.screenMargin)
                    .padding(top = Spacing.xl, bottom = Spacing.xxl)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            ) {
                // The chevrons pass -1 or +1, so the month moves one step at a time and the
                // `statuses` map is rebuilt for the new month.
                MonthHeader(month = month, onChange = { delta -> month = addMonths(month, delta) })
                StatTiles(statuses)
                CalendarCard(month = month, statuses = statuses)
                // Read on each recomposition like the streak counts, so the footnote follows the
                // store whenever completions recompose the screen.
                FreezeFootnote(freezesRemaining = store.freezesRemainingThisWeek())
            }
        }
    }
}

// region Header (chips over the hero)

@Composable
private fun StreakHeader(streak: Int, onDismiss: () -> Unit) {
    val theme = LocalAppTheme.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Formatted with the streak from this composition, so a share sends the count shown on screen
    // at that moment.
    val shareMessage = tr("I'm on a %lld-day wake-up streak on PushClock.")
        .format(streak)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(theme.flameDeep)
            .statusBarsPadding()
            .padding(horizontal = Spacing.screenMargin)
            .padding(top = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeroChip(icon = Icons.Filled.Close, contentDescription = tr("Close"), onClick = onDismiss)
        Spacer(Modifier.weight(1f))
        // `shareStreak` runs on `Dispatchers.IO` inside a scope from `rememberCoroutineScope`.
        // That scope is cancelled when this composable leaves the composition, for example when
        // the dialog closes.
        HeroChip(
            icon = Icons.Filled.Share,
            contentDescription = tr("Share"),
            onClick = {
                scope.launch(Dispatchers.IO) { shareStreak(context, streak, shareMessage) }
            },
        )
    }
}

@Composable
private fun HeroChip(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // The outer 44dp box is the touch target. The visible translucent circle inside it is only
    // 36dp.
    Box(
        modifier = Modifier
            .size(44.dp)
            .pressable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(Color.White.copy(alpha = 0.22f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(20.dp), tint = Color.White)
        }
    }
}

// endregion

// region Hero

@Composable
private fun StreakHero(streak: Int, longest: Int) {
    // The gradient starts at `flameDeep`, the same colour as the header row's background, so the
    // chips and hero read as one continuous block.
    val theme = LocalAppTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(theme.flameDeep, theme.goldDeep)))
            .padding(horizontal = Spacing.screenMargin)
            .padding(top = Spacing.lg, bottom = Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.xl),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                Text(streak.toString(), color = Color.White, style = AppType.stat(64.sp))
                Text(
                    tr(if (streak == 1) "day streak!" else "days streak!"),
                    color = Color.White,
                    style = AppType.heading,
                )
            }
            Spacer(Modifier.weight(1f))
            LottieAnimationBox(resId = R.raw.flame, modifier = Modifier.size(110.dp))
        }

        PersonalBestCard(streak = streak, longest = longest)
    }
}

@Composable
private fun PersonalBestCard(streak: Int, longest: Int) {
    val theme = LocalAppTheme.current
    // Destructured from the `Triple` chosen by `personalBest`, in icon, headline, subtitle order.
    val (icon, headline, sub) = personalBest(streak, longest)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.3f), AppShapes.card)
            .padding(Spacing.lg),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(32.dp), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = theme.goldBright)
        }
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text(headline, color = Color.White, style = AppType.headline)
            Text(sub, color = Color.White.copy(alpha = 0.75f), style = AppType.subtext)
        }
    }
}

@Composable
private fun personalBest(streak: Int, longest: Int): Triple<ImageVector, String, String> = when {
    // The branch order matters. No recorded streak comes first, then matching or beating the best
    // (including streak == longest), then a broken streak with a best on record. Whatever is left
    // is 0 < streak < longest.
    longest == 0 -> Triple(
        Icons.Filled.LocalFireDepartment,
        tr("Start your streak"),
        tr("Complete one wake-up mission to put your first day on the board."),
    )
    streak >= longest -> Triple(
        Icons.Filled.EmojiEvents,
        tr("Personal best!"),
        tr("This is the longest streak you've ever had. Keep it alive."),
    )
    streak == 0 -> Triple(
        Icons.Filled.EmojiEvents,
        tr("Longest streak: %lld days").format(longest),
        tr("Wake up with a mission tomorrow to start a new run."),
    )
    else -> {
        // This is the number of days needed to pass the best, not just equal it. With longest 10
        // and streak 7, diff is 4, because reaching 11 days beats 10.
        val diff = longest - streak + 1
        val sub = if (diff == 1) tr("1 more day beats your best.")
        else tr("%lld more days beat your best.").format(diff)
        Triple(
            Icons.Filled.EmojiEvents,
            tr("Longest streak: %lld days").format(longest),
            sub,
        )
    }
}

// endregion

// region Month navigation + stats

@Composable
private fun MonthHeader(month: Date, onChange: (Int) -> Unit) {
    // Compares year and month against the current clock, so the forward chevron turns off only on
    // today's month.
    val isCurrent = isCurrentMonth(month)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(monthTitle(month), color = MaterialTheme.colorScheme.onBackground, style = AppType.heading)
        Spacer(Modifier.weight(1f))
        // Back is always allowed; forward is disabled on the current month
        // (shown at 30% opacity).
        MonthChevron(
            icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = tr("Previous month"),
            enabled = true,
            onClick = { onChange(-1) },
        )
        MonthChevron(
            icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = tr("Next month"),
            enabled = !isCurrent,
            onClick = { onChange(1) },
        )
    }
}

@Composable
private fun MonthChevron(icon: ImageVector, contentDescription: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .alpha(if (enabled) 1f else 0.3f)
            .pressable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The counts cover only the days of the month being viewed, because `statuses` is built per month.
 * Statuses other than COMPLETED and FROZEN are counted in neither tile.
 */
@Composable
private fun StatTiles(statuses: Map<Int, DayStatus>) {
    val theme = LocalAppTheme.current
    val completedCount = statuses.values.count { it == DayStatus.COMPLETED }
    val frozenCount = statuses.values.count { it == DayStatus.FROZEN }
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md), verticalAlignment = Alignment.Top) {
        StatTile(
            icon = Icons.Filled.Check,
            tint = theme.flameDeep,
            value = completedCount,
            label = tr(if (completedCount == 1) "Day woken" else "Days woken"),
            modifier = Modifier.weight(1f),
        )
        StatTile(
            icon = Icons.Filled.AcUnit,
            tint = theme.freeze,
            value = frozenCount,
            label = tr(if (frozenCount == 1) "Freeze used" else "Freezes used"),
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun StatTile(
    icon: ImageVector,
    tint: Color,
    value: Int,
    label: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .cardSurface()
            .padding(Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(tint, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
        }
        Column {
            Text(value.toString(), color = MaterialTheme.colorScheme.onSurface, style = AppType.stat(20.sp))
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppType.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// endregion

// region Calendar

@Composable
private fun CalendarCard(month: Date, statuses: Map<Int, DayStatus>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // Cell width comes from the 7 equal-weight columns; the glyph
            // centers inside its cell.
            for (wd in Weekday.sundayFirst) {
                // `Weekday.sundayFirst` gives the column order. It has to match `monthCells`,
                // which pads so the first row begins on Sunday.
                Text(
                    text = wd.initial,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = AppType.label,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // `chunked(7)` splits the padded cells into weeks. For a 31-day month starting on a
        // Wednesday there are 3 blanks plus 31 days, so 34 cells form four full rows and a final
        // row of 6.
        for (week in monthCells(month).chunked(7)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                for (day in week) {
                    // weight(1f) both equalizes column width and centers the
                    // fixed DayCellSize circle inside its cell.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        if (day != null) {
                            // A day missing from the map is drawn as PENDING.
                            MonthDayCell(month, day, statuses[day] ?: DayStatus.PENDING)
                        } else {
                            // A leading blank keeps the same fixed size as a day circle, so the
                            // first row is as tall as the rest.
                            Spacer(Modifier.size(DayCellSize))
                        }
                    }
                }
                // Pad only the final (short) week with empty equal columns.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun MonthDayCell(month: Date, day: Int, status: DayStatus) {
    val theme = LocalAppTheme.current
    val date = dateForDay(month, day)
    // `Date()` is read at composition, so the today ring and the future dimming reflect the clock
    // when the cell last recomposed.
    val today = isSameDay(date, Date())
    // Both sides are cut to midnight, so any later time on the same day does not count as future.
    // Only strictly later calendar days are dimmed.
    val isFuture = startOfDay(date).after(startOfDay(Date()))

    Box(Modifier.size(DayCellSize), contentAlignment = Alignment.Center) {
        // A completed day is a filled flame circle with its number. A frozen day swaps the number
        // for a snowflake inside a tinted ring. Every other status shows the plain number, with a
        // faint ring on today and reduced opacity for future days.
        when (status) {
            DayStatus.COMPLETED -> {
                Box(Modifier.size(DayCellSize).background(theme.flameDeep, CircleShape))
                Text(day.toString(), color = Color.White, style = AppType.stat(14.sp))
            }
            DayStatus.FROZEN -> {
                Box(
                    modifier = Modifier
                        .size(DayCellSize)
                        .clip(CircleShape)
                        .background(theme.freeze.copy(alpha = 0.18f))
                        .border(1.5.dp, theme.freeze.copy(alpha = 0.5f), CircleShape),
                )
                Icon(Icons.Filled.AcUnit, contentDescription = null, modifier = Modifier.size(14.dp), tint = theme.freeze)
            }
            else -> {
                if (today) {
                    Box(
                        Modifier
                            .size(DayCellSize)
                            .border(1.5.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f), CircleShape),
                    )
                }
                Text(
                    day.toString(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (isFuture) 0.4f else 1f),
                    style = AppType.stat(14.sp),
                )
            }
        }
    }
}

// endregion

// region Footnote

@Composable
private fun FreezeFootnote(freezesRemaining: Int) {
    val theme = LocalAppTheme.current
    // The weekly allowance comes from the store's companion and fills both the explanatory
    // sentence and the "N of M left" line. The remaining count comes from the caller.
    val allowance = CompletionStore.weeklyFreezeAllowance
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Filled.AcUnit, contentDescription = null, modifier = Modifier.size(16.dp), tint = theme.freeze)
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text(
                tr("Sleep in without an alarm on up to %lld days a week and your streak survives. Freeze days don't add to it, and the allowance refills every Sunday.")
                    .format(allowance),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppType.caption,
            )
            Text(
                tr("%lld of %lld left this week").format(freezesRemaining, allowance),
                color = theme.freeze,
                style = AppType.caption,
            )
        }
    }
}

// endregion

// region Date helpers

private fun monthTitle(month: Date): String =
    SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(month)

/**
 * `getActualMaximum` returns that month's real length, for example 29 for a leap-year February and
 * 30 for April.
 */
private fun daysInMonth(month: Date): Int {
    val cal = Calendar.getInstance().apply { time = month }
    return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
}

/** Day-of-month labels padded with null so row 0 starts on Sunday. */
private fun monthCells(month: Date): List<Int?> {
    val cal = Calendar.getInstance().apply { time = month }
    // `Calendar.SUNDAY` is 1, so this gives the number of blank cells before day 1: 0 for a Sunday
    // start, 6 for a Saturday start. It is correct only because `month` is always the first of the
    // month.
    val leading = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
    val days = daysInMonth(month)
    return List(leading) { null } + (1..days).toList()
}

/**
 * Clearing the time fields as well as the day makes every viewed-month value midnight of day 1.
 * `dateForDay` and the `remember` key for statuses depend on that.
 */
private fun firstOfMonth(date: Date): Date = Calendar.getInstance().apply {
    time = date
    set(Calendar.DAY_OF_MONTH, 1)
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.time

/**
 * `Calendar.add` carries into the year, so December plus 1 gives January of the next year.
 * Starting from day 1 means no day-of-month clamping can occur.
 */
private fun addMonths(date: Date, delta: Int): Date = Calendar.getInstance().apply {
    time = date
    add(Calendar.MONTH, delta)
}.time

/**
 * Keeps the month's midnight time and only replaces the day, so each result is midnight of that
 * day. Callers pass only 1 through `daysInMonth`.
 */
private fun dateForDay(month: Date, day: Int): Date = Calendar.getInstance().apply {
    time = month
    set(Calendar.DAY_OF_MONTH, day)
}.time

/**
 * Both calendars use the default time zone, so the month boundary follows the device's local time.
 */
private fun isCurrentMonth(month: Date): Boolean {
    val now = Calendar.getInstance()
    val m = Calendar.getInstance().apply { time = month }
    return now.get(Calendar.YEAR) == m.get(Calendar.YEAR) &&
        now.get(Calendar.MONTH) == m.get(Calendar.MONTH)
}

/**
 * Two instants count as the same day when both fall after the same local midnight.
 */
private fun isSameDay(a: Date, b: Date): Boolean = startOfDay(a) == startOfDay(b)

/**
 * Zeroing the time fields in the default time zone gives local midnight. `MonthDayCell` compares
 * dates through this both for equality and for ordering.
 */
private fun startOfDay(date: Date): Date = Calendar.getInstance().apply {
    time = date
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.time

// endregion
