/*
 * Groups missions into four categories, each storing a label, a tagline and a header icon as
 * constructor values. The explanatory body text is derived from the constant in rationaleBody
 * rather than stored. The declaration order sets each constant's ordinal and the order of its
 * entries.
 */
package com.galveno.pushclock.models

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.ui.graphics.vector.ImageVector

enum class DismissMethodCategory(
    val label: String,
    val tagline: String,
    val headerIcon: ImageVector
) {
    /**
     * Declared first, so it has ordinal 0 and comes first when the constants are iterated.
     */
    SURPRISE(
        label = "Surprise",
        tagline = "Roll the dice each morning",
        headerIcon = Icons.Filled.Shuffle
    ),
    MOVEMENT(
        label = "Movement",
        tagline = "Move your body",
        headerIcon = Icons.Filled.DirectionsRun
    ),
    PHOTO(
        label = "Photo",
        tagline = "Get out of bed",
        headerIcon = Icons.Filled.PhotoCamera
    ),
    MENTAL(
        label = "Mental",
        tagline = "Wake your brain",
        headerIcon = Icons.Filled.Psychology
    );

    /**
     * The when has no else branch, so it must stay exhaustive over the constants. Adding a
     * category fails to compile until that category gets a body here.
     */
    val rationaleBody: String
        get() = when (this) {
            MOVEMENT -> "Physical movement gets blood flowing to your brain and spikes cortisol, your natural wake-up hormone. By the time you finish, sleep inertia is gone and you're fully alert."
            PHOTO -> "Forces you out of bed. Walking around to find something engages your body and floods your eyes with morning light. Both are proven sleep-inertia killers."
            MENTAL -> "Solving something the moment you wake forces your prefrontal cortex back online. That's the part of your brain sleep inertia keeps offline, so the fog lifts fast."
            SURPRISE -> "A different challenge every morning keeps your brain off autopilot. The novelty jolts you awake and makes getting out of bed something you can't sleep through."
        }
}
