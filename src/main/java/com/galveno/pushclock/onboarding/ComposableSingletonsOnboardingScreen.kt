package com.galveno.pushclock.onboarding

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galveno.pushclock.i18n.tr

/**
 * Composable lambda without captured state, kept as a singleton so it is created only once:
 * the back arrow icon.
 */
@Suppress("ktlint:standard:function-naming")
internal val `lambda-1638197069`: @Composable
() -> Unit = { ->
        Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = tr("Back"), modifier = Modifier.size(20.dp))
    }
