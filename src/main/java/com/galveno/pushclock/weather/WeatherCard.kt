/*
 * Renders the weather card from a WeatherStore, choosing between live data, a failure card and a
 * loading skeleton. The container collects the store's snapshot and error flows, and a present
 * snapshot always wins over the error flag. WeatherCardView lays out four stacked sections:
 * location, current conditions, an hourly strip and attribution. WeatherSymbol turns each
 * WeatherIcon into a vector and tint for both the main row and the hourly strip. The failure card
 * and the data card use the same shadow, hero shape and gradient, so switching states keeps the
 * same frame.
 */
package com.galveno.pushclock.weather

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbCloudy
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.pressable
import com.galveno.pushclock.ui.theme.shadowSoft

/** Card colors. */
private val WeatherTintTop = Color(0xFF6E93C6)
/**
 * The gradient runs from WeatherTintTop at the top to this darker blue at the bottom, in both the
 * failure card and the data card.
 */
private val WeatherTintBottom = Color(0xFF4E74AD)
/**
 * Used only for CLEAR_DAY.
 */
private val WeatherSymbolSun = Color(0xFFFFD43F)
/**
 * Shared by DRIZZLE, RAIN and SNOW, so those three differ only by vector.
 */
private val WeatherSymbolPrecip = Color(0xFF9EDBFF)
/**
 * Used only for THUNDERSTORM.
 */
private val WeatherSymbolBolt = Color(0xFFFFC74D)

/**
 * Weather card container. Shows the live card once a snapshot exists, a resting RETRY failure
 * card when the store has errored, and the skeleton placeholder (`WeatherSnapshot.placeholder`
 * redacted) during the initial load.
 */
@Composable
fun WeatherCardContainer(
    store: WeatherStore,
    modifier: Modifier = Modifier,
    onSelectLocation: () -> Unit,
) {
    // Collection follows the lifecycle, and each new emission recomposes this function and re-runs
    // the branch choice below.
    val snapshot by store.snapshot.collectAsStateWithLifecycle()
    val hasError by store.hasError.collectAsStateWithLifecycle()
    // Branch order matters: once a snapshot exists, a later error still shows the last snapshot,
    // and the failure card appears only while no snapshot has arrived.
    when {
        // The `!!` is needed because a delegated `by` property is not smart-cast by the null check
        // above.
        snapshot != null -> WeatherCardView(
            snapshot = snapshot!!,
            onSelectLocation = onSelectLocation,
            modifier = modifier,
        )
        // Retry only asks the store to refresh; the card changes when the snapshot or hasError
        // flows emit again.
        hasError -> WeatherFailureCard(
            onRetry = { store.refresh() },
            modifier = modifier,
        )
        else -> WeatherCardView(
            snapshot = WeatherSnapshot.placeholder,
            redacted = true,
            modifier = modifier,
        )
    }
}

/**
 * Resting weather state. Cloud-off symbol + "Weather unavailable"
 * + a RETRY action that directly calls [onRetry].
 */
@Composable
private fun WeatherFailureCard(
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
) {
    // Clipping comes before the background, so the gradient follows the AppShapes.hero outline
    // rather than a rectangle.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadowSoft(AppShapes.hero)
            .clip(AppShapes.hero)
            .background(Brush.verticalGradient(listOf(WeatherTintTop, WeatherTintBottom)))
            .padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the "Weather unavailable" text beside it already carries
        // the meaning.
        Icon(
            imageVector = Icons.Filled.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
        Text(
            text = tr("Weather unavailable"),
            color = Color.White,
            style = AppType.headline,
        )
        // The weighted spacer takes all leftover width, which pushes Retry to the trailing edge.
        Spacer(Modifier.weight(1f))
        // Only the Retry text is tappable, not the whole card.
        Text(
            text = tr("Retry"),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = AppType.subtext,
            modifier = Modifier.pressable(onClick = onRetry),
        )
    }
}

/**
 * Weather card view: location row, current conditions, hourly forecast and data attribution.
 * When [redacted], the location and condition texts are replaced by blank placeholders.
 */
@Composable
private fun WeatherCardView(
    snapshot: WeatherSnapshot,
    modifier: Modifier = Modifier,
    onSelectLocation: (() -> Unit)? = null,
    redacted: Boolean = false,
) {
    // Padding is applied after the background, so the gradient also fills the padded margin.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadowSoft(AppShapes.hero)
            .clip(AppShapes.hero)
            .background(Brush.verticalGradient(listOf(WeatherTintTop, WeatherTintBottom)))
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // ── Location row — the whole row is the LOCATION affordance; a chevron marks it
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = if (onSelectLocation != null) {
                // The row is tappable only when a callback is given; the loading placeholder
                // passes none, so it cannot be tapped.
                Modifier.pressable(onClick = onSelectLocation)
            } else {
                Modifier
            },
        ) {
            // When redacted, eight spaces replace the name, so the line keeps a text height and
            // some width instead of collapsing.
            Text(
                text = if (redacted) "        " else tr(snapshot.placeName),
                color = Color.White,
                style = AppType.heading.copy(fontSize = 19.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The chevron appears under the same condition as the press handler, so it only shows
            // on rows that respond to taps.
            if (onSelectLocation != null) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = tr("Change location"),
                    modifier = Modifier.size(18.dp),
                    tint = Color.White.copy(alpha = 0.75f),
                )
            }
        }

        // ── Main temperature row (temperature, then condition, symbol and high/low at the end)
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // When redacted the text is empty, but the Text still takes the line height of the
            // 44.sp stat style, so the row keeps its height.
            Text(
                text = if (redacted) "" else WeatherSnapshot.format(snapshot.temperature),
                color = Color.White,
                maxLines = 1,
                style = AppType.stat(44.sp),
            )
            // The spacer pushes the condition column to the trailing edge, opposite the
            // temperature.
            Spacer(Modifier.weight(1f))
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When redacted a single space replaces the description, keeping the row's
                    // height next to the symbol.
                    Text(
                        text = if (redacted) " " else tr(snapshot.conditionDescription),
                        color = Color.White,
                        maxLines = 1,
                        style = AppType.subtext.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // The symbol is not redacted, so the placeholder's icon shows while loading.
                    WeatherSymbol(snapshot.icon, size = 15.dp)
                }
                // This line is never redacted, so the placeholder's high and low values show
                // during loading. The labels pass through tr, while the separator and spaces stay
                // literal, giving "Highest X  |  Lowest Y".
                Text(
                    text = tr("Highest") + " " + WeatherSnapshot.format(snapshot.highTemperature) +
                        "  |  " + tr("Lowest") + " " + WeatherSnapshot.format(snapshot.lowTemperature),
                    color = Color.White,
                    maxLines = 1,
                    style = AppType.caption.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }

        // ── Hourly forecast row — one equally weighted column per entry
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // Each entry gets weight 1f, so all columns share the width equally. With six entries,
            // five Spacing.xs gaps are taken out first and each column gets one sixth of the rest.
            // An empty list leaves an empty row that still takes a spacing slot in the column.
            snapshot.hourly.forEach { entry ->
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // The hour label is shown as given, without passing through tr.
                    Text(
                        text = entry.hourLabel,
                        color = Color.White.copy(alpha = 0.6f),
                        maxLines = 1,
                        style = AppType.label,
                    )
                    // The hourly symbols are 20.dp, larger than the 15.dp symbol in the condition
                    // row.
                    WeatherSymbol(entry.icon, size = 20.dp)
                    // Hourly temperatures use the same WeatherSnapshot.format as the main reading,
                    // at a 14.sp stat size.
                    Text(
                        text = WeatherSnapshot.format(entry.temperature),
                        color = Color.White,
                        maxLines = 1,
                        style = AppType.stat(14.sp),
                    )
                }
            }
        }

        // ── Data attribution
        Text(
            text = tr("Weather by Open-Meteo.com"),
            color = Color.White.copy(alpha = 0.6f),
            style = AppType.label.copy(fontSize = 10.sp),
        )
    }
}

/**
 * Maps a [WeatherIcon] to its Material symbol and tint.
 */
@Composable
private fun WeatherSymbol(icon: WeatherIcon, size: Dp) {
    // The when has no else branch, so any new WeatherIcon case must be mapped here before the code
    // compiles.
    val (vector, tint) = when (icon) {
        WeatherIcon.CLEAR_DAY -> Icons.Filled.WbSunny to WeatherSymbolSun
        WeatherIcon.CLEAR_NIGHT -> Icons.Filled.Bedtime to Color.White
        WeatherIcon.PARTLY_CLOUDY -> Icons.Filled.WbCloudy to Color.White
        WeatherIcon.CLOUDY -> Icons.Filled.Cloud to Color.White
        // FOG reuses the Cloud vector and differs from CLOUDY only by its 80% alpha.
        WeatherIcon.FOG -> Icons.Filled.Cloud to Color.White.copy(alpha = 0.8f)
        WeatherIcon.DRIZZLE -> Icons.Filled.Grain to WeatherSymbolPrecip
        WeatherIcon.RAIN -> Icons.Filled.WaterDrop to WeatherSymbolPrecip
        WeatherIcon.SNOW -> Icons.Filled.AcUnit to WeatherSymbolPrecip
        WeatherIcon.THUNDERSTORM -> Icons.Filled.Thunderstorm to WeatherSymbolBolt
    }
    // The symbol is decorative. In the main row the condition text sits beside it, but in the
    // hourly strip nothing describes it to accessibility services.
    Icon(imageVector = vector, contentDescription = null, modifier = Modifier.size(size), tint = tint)
}
