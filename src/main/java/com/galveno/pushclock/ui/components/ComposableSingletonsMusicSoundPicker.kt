package com.galveno.pushclock.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType

/**
 * Capture-free composable lambdas used by the music sound picker, held as shared singletons.
 */
object ComposableSingletonsMusicSoundPicker {
    /**
     * The failure, no-results and song prompt entries share MusicEmptyState and differ only in
     * icon and wording.
     */
    val lambdaMinus1432506352: @Composable LazyItemScope.() -> Unit = {
        MusicEmptyState(
            icon = Icons.Filled.WifiOff,
            title = tr("Search failed"),
            subtitle = tr("Check your connection and try again."),
        )
    }

    /**
     * The 32dp padding above and below a 28dp spinner gives the loading row 28 + 2×32 = 92dp of
     * height, centred across the full width.
     */
    val lambdaMinus1703839207: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp))
        }
    }

    val lambda1322909462: @Composable LazyItemScope.() -> Unit = {
        MusicEmptyState(
            icon = Icons.AutoMirrored.Filled.HelpOutline,
            title = tr("No songs found"),
            subtitle = tr("Try a different song or artist name."),
        )
    }

    val lambdaMinus1126128915: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("Search results provided by iTunes"),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            style = AppType.label,
            color = MaterialTheme.colorScheme.outline,
            textAlign = TextAlign.Center,
        )
    }

    val lambda1868692872: @Composable LazyItemScope.() -> Unit = {
        MusicEmptyState(
            icon = Icons.AutoMirrored.Filled.QueueMusic,
            title = tr("Wake up to a song"),
            subtitle = tr("Search for any song. Its first 30 seconds become your alarm sound."),
        )
    }

    val lambdaMinus1374416949: @Composable RowScope.() -> Unit = {
        Text(text = tr("OK"))
    }

    val lambda665817645: @Composable () -> Unit = {
        Text(
            text = tr("Song or artist"),
        )
    }

    val lambdaMinus1742572654: @Composable () -> Unit = {
        Text(
            text = tr("Couldn't save song"),
        )
    }

    /**
     * A null contentDescription marks the search icon as decorative, so accessibility services
     * skip it and rely on nearby text.
     */
    val lambdaMinus1527321106: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    /**
     * Repeats the failure subtitle from the list entry above, but without a LazyItemScope
     * receiver, so it can be used outside the lazy list.
     */
    val lambda729207379: @Composable () -> Unit = {
        Text(
            text = tr("Check your connection and try again."),
        )
    }
}
