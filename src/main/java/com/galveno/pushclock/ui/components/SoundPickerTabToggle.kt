/*
 * Draws a two-segment toggle for choosing between the sound and music tabs, with a pill that
 * slides behind the selected half. SoundPickerTabToggle maps the tab to a 0 or 1 target and
 * springs a float toward it. It then offsets the pill by that fraction of half the inner width,
 * while two equal-weight segments on top report taps through onChange. The caller holds the
 * selected tab and must pass the new value back before the pill and labels move.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.pressable

@Composable
fun SoundPickerTabToggle(
    tab: SoundPickerTab,
    onChange: (SoundPickerTab) -> Unit,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 16.dp,
) {
    // 0 puts the pill on the left half and 1 on the right; any tab other than SOUNDS counts as the
    // right half.
    val target = if (tab == SoundPickerTab.SOUNDS) 0f else 1f
    val pos by animateFloatAsState(
        targetValue = target,
        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
        label = "soundTabPill",
    )

    // maxWidth is measured inside both paddings, so half equals each weighted segment's width; for
    // example, a 300dp inner width gives a 150dp half, and pos 0.5 mid-animation shifts the pill
    // 75dp.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding, vertical = 4.dp)
            .clip(CircleShape)
            .background(AppTheme.current.elevatedFill)
            .padding(3.dp),
    ) {
        // Sliding pill behind the selected half
        val half = maxWidth / 2f
        // Drawn before the Row so it stays behind the labels; its 40.dp height matches the
        // segments.
        Box(
            modifier = Modifier
                .offset(x = half * pos)
                .width(half)
                .height(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.onSurface),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
        ) {
            // Equal weights split the row evenly so each segment lines up with the pill.
            segment(
                modifier = Modifier.weight(1f),
                title = tr("Sounds"),
                selected = tab == SoundPickerTab.SOUNDS,
                onClick = { onChange(SoundPickerTab.SOUNDS) },
            )
            segment(
                modifier = Modifier.weight(1f),
                title = tr("Music"),
                selected = tab == SoundPickerTab.MUSIC,
                onClick = { onChange(SoundPickerTab.MUSIC) },
            )
        }
    }
}

/**
 * Selected labels use surface to contrast with the onSurface pill, and unselected ones use
 * onSurfaceVariant.
 */
@Composable
private fun RowScope.segment(
    modifier: Modifier,
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val labelColor by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.onSurfaceVariant,
        label = "soundTabLabel",
    )
    // Tapping the already selected segment does nothing, so onChange fires only on an actual
    // switch.
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(CircleShape)
            .pressable(onClick = { if (!selected) onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = title, color = labelColor, fontWeight = FontWeight.SemiBold)
    }
}
