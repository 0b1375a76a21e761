package com.galveno.pushclock.alarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun PlainAlarmScreen(label: String, onDismiss: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = nowClock(),
                style = AppType.stat(64.sp),
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(8.dp))
            Text(label, style = AppType.heading, textAlign = TextAlign.Center)
            Spacer(Modifier.height(48.dp))
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(tr(LocalContext.current, "Dismiss"))
            }
        }
    }
}

@Composable
private fun nowClock(): String {
    // remember keeps the text across recompositions, and the loop below refreshes it.
    val now = remember { mutableStateOf(formatNow()) }
    // Starts once when the screen enters composition and is cancelled when it leaves, which ends
    // the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            now.value = formatNow()
            // The timer is not aligned to second boundaries, so the shown seconds can trail the
            // wall clock by up to about a second.
            kotlinx.coroutines.delay(1_000)
        }
    }
    return now.value
}

/**
 * 24-hour pattern, for example 07:05:09. A new formatter is built on every tick.
 */
private fun formatNow(): String =
    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
