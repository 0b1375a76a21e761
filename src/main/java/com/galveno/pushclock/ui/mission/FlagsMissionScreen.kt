/*
 * Defines the flag quiz mission: a fixed pool of 40 countries, a generator for two-country rounds,
 * and a screen. The screen passes a localized title, a target of five, and its callbacks to
 * QuizMission, with FlagsMissionContent as the body.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr

/**
 * Passed to QuizMission as its target.
 */
private const val FLAGS_TARGET = 5

// Pool of world countries; each round has 2 options.
private val COUNTRIES = listOf(
    Flag("🇺🇸", "United States"), Flag("🇬🇧", "United Kingdom"), Flag("🇨🇦", "Canada"),
    Flag("🇲🇽", "Mexico"), Flag("🇧🇷", "Brazil"), Flag("🇦🇷", "Argentina"),
    Flag("🇫🇷", "France"), Flag("🇩🇪", "Germany"), Flag("🇮🇹", "Italy"),
    Flag("🇪🇸", "Spain"), Flag("🇵🇹", "Portugal"), Flag("🇳🇱", "Netherlands"),
    Flag("🇧🇪", "Belgium"), Flag("🇨🇭", "Switzerland"), Flag("🇸🇪", "Sweden"),
    Flag("🇳🇴", "Norway"), Flag("🇩🇰", "Denmark"), Flag("🇫🇮", "Finland"),
    Flag("🇮🇪", "Ireland"), Flag("🇵🇱", "Poland"), Flag("🇬🇷", "Greece"),
    Flag("🇷🇺", "Russia"), Flag("🇹🇷", "Turkey"), Flag("🇯🇵", "Japan"),
    Flag("🇨🇳", "China"), Flag("🇰🇷", "South Korea"), Flag("🇮🇳", "India"),
    Flag("🇮🇩", "Indonesia"), Flag("🇹🇭", "Thailand"), Flag("🇻🇳", "Vietnam"),
    Flag("🇵🇭", "Philippines"), Flag("🇦🇺", "Australia"), Flag("🇳🇿", "New Zealand"),
    Flag("🇿🇦", "South Africa"), Flag("🇪🇬", "Egypt"), Flag("🇳🇬", "Nigeria"),
    Flag("🇰🇪", "Kenya"), Flag("🇸🇦", "Saudi Arabia"), Flag("🇮🇱", "Israel"),
    Flag("🇦🇪", "United Arab Emirates"),
)

/**
 * Shuffles a copy of the pool and keeps the first two entries, so both options are different
 * countries. The correct index is then drawn uniformly from 0 until 2; for example, correct = 1
 * makes the second entry the answer.
 */
internal fun nextRound(): FlagRound {
    val pair = COUNTRIES.shuffled().take(2)
    val correct = (0 until pair.size).random()
    return FlagRound(pair, correct)
}

/**
 * onComplete is forwarded unchanged, and so is onSkip, which defaults to null.
 */
@Composable
fun FlagsMissionScreen(onComplete: () -> Unit, onSkip: (() -> Unit)? = null) {
    QuizMission(
        title = tr("FLAGS"),
        target = FLAGS_TARGET,
        onComplete = onComplete,
        onSkip = onSkip,
    ) { FlagsMissionContent() }
}
