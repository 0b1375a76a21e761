/*
 * Defines a fixed set of sound categories, each carrying a display label, a short tagline, a
 * filled Material icon and a SystemTint colour. The declaration order of the constants sets their
 * ordinals and the order of values(), so reordering them changes any iteration or ordinal-based
 * use.
 */
package com.galveno.pushclock.models

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Park
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector
import com.galveno.pushclock.ui.theme.SystemTint

/**
 * All four properties are required for each constant, so adding a category means supplying a
 * label, tagline, icon and tint.
 */
enum class SoundCategory(val displayName: String, val tagline: String, val icon: ImageVector, val tint: SystemTint) {
    BASIC("Basic", "Classic & clean", Icons.Filled.MusicNote, SystemTint.BLUE),
    MOTIVATIONAL("Motivational", "Get moving", Icons.Filled.LocalFireDepartment, SystemTint.ORANGE),
    LOUD("Loud", "Hard to ignore", Icons.Filled.Warning, SystemTint.RED),
    VIRAL("Viral", "Trending sounds", Icons.Filled.AutoAwesome, SystemTint.PINK),
    CINEMATIC("Cinematic", "Epic & dramatic", Icons.Filled.Movie, SystemTint.INDIGO),
    ELECTRONIC("Electronic", "Digital & synth", Icons.Filled.Bolt, SystemTint.TEAL),
    CLOCK("Clock", "Classic alarm clock", Icons.Filled.Alarm, SystemTint.BROWN),
    /**
     * The constant name UNHINGED differs from its displayName "Funny", so valueOf or name lookups
     * need "UNHINGED" while the label reads "Funny".
     */
    UNHINGED("Funny", "Wake up laughing", Icons.Filled.TheaterComedy, SystemTint.PURPLE),
    NATURE("Nature", "Wake to the outdoors", Icons.Filled.Park, SystemTint.MINT),
    PEACEFUL("Peaceful", "Gentle & calm", Icons.Filled.Bedtime, SystemTint.CYAN),
    MY_SOUNDS("My Sounds", "Your own sounds", Icons.Filled.GraphicEq, SystemTint.GREEN),
}
