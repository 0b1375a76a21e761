package com.galveno.pushclock.ui.mission

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.brandMentalDark
import com.galveno.pushclock.voice.TongueTwisters

/**
 * Tongue-twister mission: three rounds of phrases read aloud. A replacement phrase is drawn
 * from the pool, excluding the phrases already in play.
 *
 * Thin wrapper over [VoiceQuizMission].
 */
@Composable
fun TongueTwisterMissionScreen(
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    // remember keeps the same three phrases across recompositions; without it every recomposition
    // would draw a fresh set mid-mission.
    val phrases = remember { TongueTwisters.randomThree() }
    // A replacement skips every phrase already used and is null once the pool has none left.
    VoiceQuizMission(
        initialRounds = phrases,
        target = 3,
        headerLabel = tr("TONGUE TWISTER"),
        accent = brandMentalDark,
        attemptTimeoutMs = 12_000L,
        permissionBody = tr(
            "To dismiss your alarm by reading tongue twisters, PushClock needs microphone access.",
        ),
        rerollLabel = tr("Try a different twister?"),
        text = { it },
        onComplete = onComplete,
        onSkip = onSkip,
        reroll = { used, _ ->
            TongueTwisters.pool.filter { it !in used }.randomOrNull()
        },
    )
}
