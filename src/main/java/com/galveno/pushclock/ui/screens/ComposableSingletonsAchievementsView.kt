/*
 * Provides one reusable composable lambda that draws the translated "Achievements" heading across
 * the full available width in the large-title style.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType

/**
 * The lambda takes a LazyGridItemScope receiver, so callers must invoke it within that scope, such
 * as the content of a lazy grid item.
 */
object ComposableSingletonsAchievementsView {
    // Lambda 1: Achievements
    val achievementsTitle: @Composable (LazyGridItemScope.() -> Unit) = { // LazyGridItemScope
        Text(tr("Achievements"), modifier = Modifier.fillMaxWidth(), style = AppType.largeTitle)
    }
}
