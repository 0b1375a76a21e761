/*
 * Provides two stateless composables for the voice mission screen, each colored by a
 * caller-supplied accent. The first is a full-width rounded button with a white icon and label.
 * When disabled it is dimmed, and it is handed to `pressable` with `enabled = false`. The second
 * is a recording strip. On the left is a waveform icon whose opacity pulses, then a translated
 * "Listening…" label, and the coverage percentage is pushed to the far right. The pulse comes from
 * an infinite transition that the indicator remembers itself, so callers only pass the accent and
 * the percentage.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.pressable

/** Filled primary button tinted by the mission's [accent]. */
@Composable
fun VoicePrimaryButton(
    accent: Color,
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    // Alpha comes before background, so the accent fill is dimmed along with the content at 0.6.
    // Padding comes last, so it only insets the icon and label inside the tinted shape.
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.6f)
            .background(accent, CircleShape)
            .pressable(enabled = enabled, onClick = onClick)
            .padding(vertical = 18.dp)
    ) {
        // The icon has no content description, since the label next to it already says what the
        // button does.
        Icon(icon, null, Modifier.size(20.dp), tint = Color.White)
        Spacer(Modifier.size(10.dp))
        Text(label, style = AppType.headline, color = Color.White)
    }
}

/** Accent waveform indicator + coverage %, shown while recording. */
@Composable
fun VoiceListeningIndicator(accent: Color, coveragePercent: Int, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "waveform")
    // The opacity runs from 0.4 to 1 in 700 ms, then reverses back, so one full fade cycle takes
    // 1400 ms and repeats while the indicator is shown.
    val pulse by transition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "pulse"
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f), RoundedCornerShape(Spacing.md))
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        // Only the icon gets the pulsing alpha; the label and the percentage stay at steady
        // opacity.
        Icon(Icons.Filled.GraphicEq, null, Modifier.size(22.dp).alpha(pulse), tint = accent)
        Spacer(Modifier.size(12.dp))
        Text(
            tr("Listening…"),
            style = AppType.subtext,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
        )
        // This weighted spacer takes up all the remaining width, which pushes the percentage text
        // against the right edge.
        Spacer(Modifier.weight(1f))
        // The value is printed as given, with no clamping. For example, 73 shows as "73%".
        Text("$coveragePercent%", style = AppType.subtext, fontWeight = FontWeight.Bold, color = accent)
    }
}
