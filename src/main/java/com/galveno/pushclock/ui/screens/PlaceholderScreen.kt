/*
 * Draws a full-screen column that centres a primary-tinted icon, the given title and a fixed
 * secondary line.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.galveno.pushclock.ui.theme.AppType

@Composable
fun PlaceholderScreen(title: String, icon: ImageVector) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement   = Arrangement.Center,
        horizontalAlignment   = Alignment.CenterHorizontally
    ) {
        // A null content description leaves the icon unlabelled for accessibility services, so the
        // title text carries the meaning.
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
        Text(title, style = AppType.heading)
        // This line is a literal rather than a string resource, so it shows the same text whatever
        // language is set.
        Text("Coming in M5", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppType.subtext)
    }
}
