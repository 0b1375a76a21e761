/*
 * Draws a card listing two account benefits, each row pairing an emoji in a tinted circular badge
 * with a label. AccountBenefitRows sets the card's width, surface, padding and row spacing, then
 * calls the private BenefitRow once per benefit, which lays out the badge and text.
 */
package com.galveno.pushclock.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface

@Composable
fun AccountBenefitRows(modifier: Modifier = Modifier) {
    // Spacing.lg serves both as the card's inner padding and as the gap between rows.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
    ) {
        BenefitRow(emoji = "🔥", label = tr("Save your streaks, stats and achievements"))
        BenefitRow(emoji = "⏰", label = tr("Save your alarms and settings"))
    }
}

@Composable
private fun BenefitRow(emoji: String, label: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is a fixed 36 dp circle filled with the theme accent at 15% opacity.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(AppTheme.current.accent.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The emoji is 18 sp, about half the badge width at default font scale; larger font
            // scales grow the emoji but not the badge.
            Text(emoji, style = AppType.heading.copy(fontSize = 18.sp))
        }
        Text(
            text = label,
            style = AppType.headline,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
