/*
 * Shows a voice-quiz mission built from Bible verses. A starting verse list is remembered once and
 * handed to VoiceQuizMission, along with a title, accent colour, prompt strings, lambdas that
 * format each verse's text and reference, and a lambda that supplies a replacement verse.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.brandMental
import com.galveno.pushclock.voice.BibleVerses

/** Mission screen for the voice-quiz Bible-verse method: picks a random verse, then requires the user to read it aloud. */
@Composable
fun BibleVerseMissionScreen(
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    // Remembered with no key, so recomposition keeps the same verses instead of drawing new ones.
    val verses = remember { BibleVerses.random(1) }
    VoiceQuizMission(
        verses,
        1,
        tr("BIBLE VERSE"),
        brandMental,
        20_000L,
        tr("To dismiss your alarm by reading a Bible verse aloud, PushClock needs microphone access."),
        tr("Try a different verse?"),
        { it.text },
        onComplete,
        onSkip,
        { "— ${it.reference}" },
        { current, _ ->
            val usedRefs = current.map { it.reference }.toSet()
            // Picks only verses whose reference is not already in the current list; once every
            // reference is used, randomOrNull returns null.
            BibleVerses.all.filter { it.reference !in usedRefs }.randomOrNull()
        },
        26.sp,
    )
}
