package com.galveno.pushclock.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType

/**
 * Label content of the "Skip for now" text button in the account creation sheet.
 */
@JvmField
internal val skipForNowButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Skip for now"),
        style = AppType.subtext,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.Medium,
    )
}
