/*
 * Shows one onboarding info step as a centered card, with an animation from a raw resource on top
 * and a title plus an optional subtitle beneath it, all centered horizontally.
 */
package com.galveno.pushclock.onboarding.components

import androidx.annotation.RawRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.components.LottieAnimationBox
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface

/**
 * The caller supplies a raw animation resource id and the texts. Both texts pass through tr before
 * display, and a null subtitle leaves out its line entirely rather than an empty gap.
 */
@Composable
fun LottieInfoStep(
    @RawRes lottieRes: Int,
    title: String,
    subtitle: String?,
) {
    // Centers the card within the available space.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // cardSurface comes before padding, so the margins sit inside the card; spacedBy puts 16
        // dp between children, so with no subtitle only one gap remains.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .cardSurface()
                .padding(horizontal = Spacing.screenMargin, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Gives the animation a fixed 200 dp band across the card's full width.
            LottieAnimationBox(
                resId = lottieRes,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp),
            )
            // The explicit 34 sp lineHeight takes precedence over AppType.title, so wrapped titles
            // keep that spacing.
            Text(
                text = tr(title),
                style = AppType.title,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                lineHeight = 34.sp,
            )
            if (subtitle != null) {
                // Uses the title's onSurface colour at 60% alpha, so the subtitle reads as
                // secondary.
                Text(
                    text = tr(subtitle),
                    style = AppType.body,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
