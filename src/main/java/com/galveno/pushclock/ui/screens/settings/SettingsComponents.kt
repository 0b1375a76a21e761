package com.galveno.pushclock.ui.screens.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable

/** Placeholder support address on the app's example domain, like the privacy and terms links. */
private const val SUPPORT_EMAIL = "support@alarmapp.example"

/**
 * A settings card: an optional group title above a rounded card holding the rows.
 * Callers name the title `title` or `groupTitle`; both mean the same.
 */
@Composable
fun SettingsSection(
    title: String? = null,
    groupTitle: String? = title,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        if (groupTitle != null) {
            Text(
                groupTitle,
                style = AppType.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = Spacing.lg),
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .cardSurface(AppShapes.card)
                .clip(AppShapes.card),
        ) { content() }
    }
}

/** One settings row: a 22dp icon, the title, and an optional trailing slot; tappable only with [onClick]. */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    titleColor: Color = MaterialTheme.colorScheme.onSurface,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (onClick != null) it.pressable(onClick = onClick) else it }
            .heightIn(min = 52.dp)
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(
            text = title,
            style = AppType.body,
            color = titleColor,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        trailing?.invoke()
    }
}

/** A [SettingsRow] that leads somewhere: it always has a chevron. */
@Composable
fun SettingsNavRow(
    icon: ImageVector,
    title: String,
    titleColor: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit,
) {
    SettingsRow(
        icon = icon,
        title = title,
        titleColor = titleColor,
        onClick = onClick,
        trailing = ComposableSingletonsSettingsComponents.`lambda$750329571`,
    )
}

/**
 * A [SettingsRow] with a switch. Callers name the state `checked` or `value` and the callback
 * `onCheckedChange` or `onChange`; each pair means the same.
 */
@Composable
fun SettingsToggleRow(
    icon: ImageVector,
    title: String,
    checked: Boolean = false,
    onCheckedChange: (Boolean) -> Unit = {},
    value: Boolean = checked,
    onChange: (Boolean) -> Unit = onCheckedChange,
) {
    SettingsRow(
        icon = icon,
        title = title,
        onClick = { onChange(!value) },
    ) {
        Switch(checked = value, onCheckedChange = onChange)
    }
}

/** Hairline between rows, inset to line up with the row titles. */
@Composable
fun SettingsRowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 50.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
    )
}

/** Trailing chevron of a row that opens something. */
@Composable
fun SettingsChevron() {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        modifier = Modifier.size(20.dp),
    )
}

/** Opens [url] in the browser (or the app that handles it); does nothing when none can. */
fun openUrl(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
    }
}

/** Opens a pre-filled e-mail to support; does nothing when no e-mail app is installed. */
fun sendFeedbackEmail(context: Context, subject: String, body: String) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL")).apply {
        putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_EMAIL))
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, body)
    }
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
    }
}
