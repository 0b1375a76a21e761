/*
 * Provides two composable lambdas for the profile screen: a semibold Edit Profile title and a
 * back-arrow icon. Each is created once on this object and reused on every read.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.galveno.pushclock.i18n.tr

object ComposableSingletonsProfileScreen {
    internal val `lambda$1968153164`: @Composable (() -> Unit) = @Composable {
        Text(text = tr("Edit Profile"), fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$639008172`: @Composable (() -> Unit) = @Composable {
        // The auto-mirrored arrow flips direction in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = tr("Back"),
        )
    }
}
