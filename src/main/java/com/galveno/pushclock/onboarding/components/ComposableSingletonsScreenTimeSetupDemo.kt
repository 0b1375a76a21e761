package com.galveno.pushclock.onboarding.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType

/**
 * Composable lambda without captured state, kept as a singleton so it is created only once:
 * the headline naming either PushClock or Accessibility.
 */
@Suppress("ktlint:standard:function-naming")
internal val `lambda-1565736994`: @Composable
(Boolean) -> Unit = { isPushClock ->
        val label = if (isPushClock) "PushClock" else "Accessibility"
        Text(
            text = tr(label),
            style = AppType.headline,
        )
    }
