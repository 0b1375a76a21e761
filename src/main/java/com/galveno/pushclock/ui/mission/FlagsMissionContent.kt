/*
 * Shows one flag quiz round inside QuizScope: a heading naming the target, feedback text, and a
 * row of tappable emoji flag tiles. The round comes from nextRound and is kept until roundIndex
 * changes. Each tap reports correctness through answer, and feedback, locked and shakeModifier are
 * read from the scope.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.pressable

@Composable
fun QuizScope.FlagsMissionContent() {
    val accent = MaterialTheme.colorScheme.onBackground
    // A new round is drawn whenever the quiz moves to the next round index.
    val round = remember(roundIndex) { nextRound() }
    // The target is the option at targetIndex. Only its name appears in the prompt.
    val target = round.options[round.targetIndex]

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The template and the target name each pass through tr before format is called.
        Text(
            text = tr("Which flag is for %@?").format(tr(target.name)),
            color = accent,
            style = AppType.heading,
            textAlign = TextAlign.Center,
        )
        MissionFeedbackText(feedback)
    }

    // shakeModifier is applied to the whole row, so all tiles move together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(shakeModifier),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 plus aspectRatio 1 gives equal square tiles. With three options, each is a
        // third of the width left after two 16dp gaps.
        round.options.forEachIndexed { index, flag ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(AppShapes.card)
                    .background(accent.copy(alpha = 0.12f))
                    .border(1.dp, accent.copy(alpha = 0.18f), AppShapes.card)
                    .pressable(
                        enabled = !locked,
                        onClick = remember(this@FlagsMissionContent, index, round) {
                            { answer(index == round.targetIndex) }
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(flag.emoji, fontSize = 90.sp)
            }
        }
    }
}
