/*
 * Builds three modal bottom sheets for the settings screen: a workout tutorial, a list of
 * recommended system settings and an alarm troubleshooting guide. Each sheet is placed inside
 * SheetScaffold, opens with a SheetHeader and stacks InfoCards under it. Cards with an action
 * button call private helpers that launch Android settings screens through explicit intents. Those
 * helpers fall back in a chain, from a specific screen to a broader one, so a tap still opens
 * something when a device lacks the specific screen.
 */
package com.galveno.pushclock.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.permissions.openExactAlarmSettings
import com.galveno.pushclock.ui.dismissKeyboardOnTap
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface

/**
 * A composable getter that reads the warning color from AppTheme.current each time it is used, so
 * headers and cards follow theme changes without storing a color.
 */
private val accent: Color @Composable get() = AppTheme.current.warning

@Composable
internal fun SheetHeader(icon: ImageVector, title: String, subtitle: String) {
    // Centers a round icon badge above the title and subtitle, with 12dp between the three rows.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The 64dp circle is the accent color at 15% alpha, and the 32dp icon inside uses the full
        // accent color.
        Surface(modifier = Modifier.size(64.dp), shape = CircleShape, color = accent.copy(alpha = 0.15f)) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(icon, null, Modifier.size(32.dp), accent)
            }
        }
        Text(title, style = AppType.title)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppType.body)
    }
}

@Composable
internal fun InfoCard(icon: ImageVector, title: String, body: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().cardSurface(shape = AppShapes.card).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, null, Modifier.size(26.dp), accent)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = AppType.headline)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppType.subtext)
            if (actionLabel != null && onAction != null) {
                // Zero horizontal content padding lines the button text up with the left edge of
                // the body text above it.
                TextButton(onClick = onAction, contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 0.dp, vertical = 4.dp)) { Text(actionLabel) }
            }
        }
    }
}

/**
 * Convenience overload that remembers a sheet state with skipPartiallyExpanded set to true, so the
 * sheet opens fully instead of stopping at half height.
 */
@Composable
fun SheetScaffold(onDismiss: () -> Unit, content: @Composable () -> Unit) =
    SheetScaffold(onDismiss = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), content = content)

@Composable
fun SheetScaffold(onDismiss: () -> Unit, sheetState: androidx.compose.material3.SheetState, content: @Composable () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // navigationBarsPadding keeps the last item above the system navigation bar, and the extra
        // 24dp bottom padding leaves room under it. Children are spaced by Spacing.md.
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp).padding(bottom = 24.dp)
                .dismissKeyboardOnTap(),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) { content() }
    }
}

@Composable
fun WorkoutTutorialSheet(onDismiss: () -> Unit) {
    // Static content only: three cards without action buttons.
    SheetScaffold(onDismiss) {
        SheetHeader(Icons.Filled.Videocam, tr("How PushClock Works"), "Camera-based push-up counting, right on the device.")
        InfoCard(Icons.Filled.SelfImprovement, "Stand in frame", "Place your phone so your upper body is in view, then press play. PushClock uses the on-device pose model (MediaPipe) — no video leaves your phone.")
        InfoCard(Icons.Filled.TouchApp, "Or tap to count", "No camera time? Tap the big button on the mission screen to count push-ups manually. Either way, hit your goal to dismiss the alarm.")
        InfoCard(Icons.Filled.Update, "Share a progress update", "Optionally text your goal to a contact when you finish — great as a social commitment to a consistent wake-up routine.")
    }
}

@Composable
fun RecommendedSettingsSheet(onDismiss: () -> Unit) {
    // The context is read once during composition, and the click lambdas below capture it.
    val context = LocalContext.current
    SheetScaffold(onDismiss) {
        SheetHeader(Icons.Filled.CheckCircle, tr("Recommended Settings"), "A few system settings make the alarm far more reliable.")
        // Each card below pairs an explanation with a button that opens the matching system screen
        // through a helper further down.
        InfoCard(
            Icons.Filled.VolumeUp,
            "Turn up your alarm volume",
            "The alarm plays on the alarm audio channel. Raise your alarm/media volume so it's loud enough to wake you.",
            actionLabel = tr("Open Sound Settings"),
            onAction = { openSoundSettings(context) },
        )
        InfoCard(
            Icons.Filled.Alarm,
            "Allow exact alarms",
            "Exact alarms let PushClock fire at the precise minute you set instead of being batched by the system.",
            actionLabel = tr("Open Alarm Permission"),
            onAction = { openExactAlarmSettings(context) },
        )
        // The full-screen alert card is shown only on API 34 (UPSIDE_DOWN_CAKE) and later. On
        // older versions the card is left out.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            InfoCard(
                Icons.Filled.Fullscreen,
                "Allow full-screen alerts",
                "Full-screen alerts let PushClock open the mission over your lock screen. Without this the alarm only makes noise and never shows your workout.",
                actionLabel = tr("Open Full-Screen Settings"),
                onAction = { com.galveno.pushclock.permissions.openFullScreenIntentSettings(context) },
            )
        }
        InfoCard(
            Icons.Filled.BatteryChargingFull,
            "Disable battery optimization",
            "Some phones delay or skip background alarms to save power. Exempt PushClock so it always fires on time.",
            actionLabel = tr("Disable Optimization"),
            onAction = { openBatteryOptimizationSettings(context) },
        )
        InfoCard(
            Icons.Filled.Brightness6,
            "Lengthen your screen timeout",
            "The push-up mission needs the screen on while you work out. A longer display timeout keeps the camera running.",
            actionLabel = tr("Open Display Settings"),
            onAction = { openDisplaySettings(context) },
        )
        // A general way to reach the app's own info page, separate from the specific screens
        // above.
        OutlinedButton(onClick = { openAppSettings(context) }, modifier = Modifier.fillMaxWidth()) { Text(tr("App Settings")) }
    }
}

@Composable
fun AlarmTroubleshootingSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The same card layout as the other sheets. It ends with buttons to open app settings and to
    // ask for support.
    SheetScaffold(onDismiss) {
        SheetHeader(Icons.Filled.Alarm, tr("Alarm Troubleshooting"), "Alarm not firing or too quiet? Run through these checks.")
        InfoCard(Icons.Filled.VolumeUp, "Check your volume", "Make sure your alarm/media volume is up and your phone isn't in a mode that mutes alarms.")
        InfoCard(Icons.Filled.Notifications, "Grant permissions", "PushClock needs Notifications, Exact Alarms, full-screen alerts, Camera and Microphone (for missions). Check these in App Settings.")
        InfoCard(Icons.Filled.Alarm, "How the alarm works", "At alarm time PushClock wakes the screen over the lock screen and plays at alarm volume. It keeps re-ringing every few seconds until you finish the mission.")
        OutlinedButton(onClick = { openAppSettings(context) }, modifier = Modifier.fillMaxWidth()) { Text(tr("App Settings")) }
        // Hands sendFeedbackEmail a fixed subject line and opening text for the support request.
        Button(onClick = { sendFeedbackEmail(context, "PushClock - Support Request", "Please describe the issue you're seeing:") }, modifier = Modifier.fillMaxWidth()) { Text(tr("Contact Support")) }
    }
}

/**
 * Opens the system info page for this app, addressed by a package: URI built from
 * context.packageName. FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. It is
 * the final fallback for startSettings and has no runCatching of its own, so a failure here is
 * thrown to the caller.
 */
private fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Open a deep settings screen, falling back to app settings if unavailable. */
private fun startSettings(context: Context, action: String, data: Uri? = null) {
    // Any exception from startActivity, such as no activity handling the action, sends the user to
    // app settings instead. A null data leaves the intent without a URI.
    runCatching {
        context.startActivity(Intent(action).apply { data?.let { setData(it) } }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { openAppSettings(context) }
}

/**
 * For example, if a device has no activity for ACTION_SOUND_SETTINGS, startSettings catches the
 * failure and opens app settings.
 */
private fun openSoundSettings(context: Context) = startSettings(context, Settings.ACTION_SOUND_SETTINGS)

private fun openDisplaySettings(context: Context) = startSettings(context, Settings.ACTION_DISPLAY_SETTINGS)

/**
 * Tries three levels in order. First, the request dialog for exempting this package. If that
 * throws, the general battery optimization list through startSettings. If that throws too, the app
 * info page.
 */
private fun openBatteryOptimizationSettings(context: Context) {
    runCatching {
        // The package: URI names this app as the one to exempt. Some devices have no activity for
        // this action, which is what the onFailure path covers.
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure { startSettings(context, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS) }
}
