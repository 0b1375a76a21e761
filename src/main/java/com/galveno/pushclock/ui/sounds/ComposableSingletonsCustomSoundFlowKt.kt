/*
 * Holds fixed composable slot contents for a custom sound flow: translated button labels, a hint
 * line, two failure messages and two 28 dp white icons. Each value is a lambda stored in an
 * object, so it is created once and the same instance can be passed on every recomposition. Each
 * label goes through tr inside the lambda, so the wording follows that function's result each time
 * the slot is composed.
 */
package com.galveno.pushclock.ui.sounds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.galveno.pushclock.i18n.tr

internal object `ComposableSingletons$CustomSoundFlowKt` {
    // Start of ComposableSingleton lambdas
    internal val `lambda$1729610778`: @Composable RowScope.() -> Unit = @Composable {
        androidx.compose.material3.Text(
            text = tr("Cancel"),
            color = androidx.compose.ui.graphics.Color.White,
        )
    }

    internal val `lambda$-1908856838`: @Composable RowScope.() -> Unit = @Composable {
        androidx.compose.material3.Text(
            text = tr("Cancel"),
            color = androidx.compose.ui.graphics.Color.White,
        )
    }

    /**
     * A plain () -> Unit with no row receiver, so it fits slots that take no RowScope.
     */
    internal val `lambda$338516664`: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Text(text = tr("MP3, M4A, WAV or AIFF · up to 30s"))
    }

    internal val `lambda$-1560591189`: @Composable RowScope.() -> Unit = @Composable {
        androidx.compose.material3.Text(
            text = tr("Cancel"),
            color = androidx.compose.ui.graphics.Color.White,
        )
    }

    internal val `lambda$94179178`: @Composable RowScope.() -> Unit = @Composable {
        androidx.compose.material3.Text(
            text = tr("Cancel"),
            color = androidx.compose.ui.graphics.Color.White,
        )
    }

    /**
     * No color is given, so this text takes whatever content color its container provides.
     */
    internal val `lambda$-1477369719`: @Composable RowScope.() -> Unit = @Composable {
        androidx.compose.material3.Text(text = tr("OK"))
    }

    internal val `lambda$547488832`: @Composable RowScope.() -> Unit = @Composable {
        androidx.compose.material3.Text(text = tr("OK"))
    }

    internal val `lambda$2075109922`: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Text(text = tr("Couldn't save sound"))
    }

    internal val `lambda$-1642645415`: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Text(text = tr("Couldn't import audio"))
    }

    /**
     * A null contentDescription marks the icon as decorative, so it gives accessibility services
     * no label of its own. The 28 dp size holds whatever the container's size is.
     */
    internal val `lambda$-1094929462`: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.FolderOpen,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(28.dp),
            tint = androidx.compose.ui.graphics.Color.White,
        )
    }

    /**
     * Built like the folder icon above, differing only in the glyph.
     */
    internal val `lambda$578941491`: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Mic,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(28.dp),
            tint = androidx.compose.ui.graphics.Color.White,
        )
    }
}
