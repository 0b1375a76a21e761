/*
 * Runs a vocabulary quiz mission. A word list for the chosen language is loaded once, a random set
 * of target words is drawn from it, and each round turns one target into a question with shuffled
 * options. The quiz container supplies the round index, feedback, lock state, shake modifier and
 * answer callback. This screen renders the prompt and a two-column option grid, and reports
 * whether the tapped option was the target.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.models.QuizLanguage
import com.galveno.pushclock.models.QuizWord
import com.galveno.pushclock.models.QuizWordBankLoader
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.pressable

private const val OPTIONS_PER_ROUND = 4
private const val TARGET_WORDS = 5

/**
 * Vocabulary quiz over [TARGET_WORDS] rounds. Each round either shows the
 * word's emoji and asks for the word (50% when an emoji exists), or shows
 * the word and asks for its translation.
 */
@Composable
fun LanguageQuizMissionScreen(
    language: QuizLanguage,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null
) {
    val c = LocalContext.current
    // Keyed on language so the pool loads once per language rather than on every recomposition;
    // changing the language reloads it.
    val pool = remember(language) { QuizWordBankLoader.load(c, language) }
    // Also keyed on language, so the same target words persist across rounds; if the pool holds
    // fewer than TARGET_WORDS entries, take returns all of them.
    val targets = remember(language) { pool.shuffled().take(TARGET_WORDS) }

    QuizMission(
        title = "${language.displayName.uppercase()} QUIZ",
        target = TARGET_WORDS,
        onComplete = onComplete,
        onSkip = onSkip
    ) {
        val onBg = MaterialTheme.colorScheme.onBackground
        // Keyed on roundIndex because buildQuestion is random; without it, a recomposition such as
        // a feedback change would reroll the mode and reshuffle the options mid-round.
        val question = remember(roundIndex) { buildQuestion(targets[roundIndex], pool, language) }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                question.instruction,
                color = onBg.copy(alpha = 0.7f),
                style = AppType.subtext,
                fontWeight = FontWeight.Medium
            )
            // Emoji prompts render at 96sp and word prompts at 48sp.
            Text(
                question.prompt,
                color = onBg,
                fontSize = (if (question.isEmojiMode) 96 else 48).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            MissionFeedbackText(feedback)
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxWidth()
                .then(shakeModifier),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The grid's index is compared with targetIndex on tap, and the buttons are disabled
            // while the container reports locked.
            items(question.options.size) { i ->
                OptionButton(question.options[i], !locked) {
                    answer(i == question.targetIndex)
                }
            }
        }
    }
}

@Composable
private fun OptionButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val onBg = MaterialTheme.colorScheme.onBackground
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp)
            .clip(AppShapes.card)
            .background(onBg.copy(alpha = 0.10f))
            .border(1.dp, onBg.copy(alpha = 0.18f), AppShapes.card)
            .pressable(enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = onBg,
            style = AppType.headline,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}

private fun buildQuestion(
    target: QuizWord,
    pool: List<QuizWord>,
    language: QuizLanguage
): QuizQuestion {
    // A word with an emoji is shown as its emoji about half the time, while a word without one is
    // always asked by translation.
    val isEmojiMode = target.emoji != null && Math.random() < 0.5
    // Excludes distractors whose displayed option text would match the correct answer: the same
    // term in emoji mode, otherwise the same translation.
    val distractorPool = if (isEmojiMode) pool.filter { it.term != target.term }
                         else pool.filter { it.translation != target.translation }
    // For example, with a pool of 10 words, 3 distractors are drawn, the target is appended and
    // all four are shuffled; if only 2 other words qualify, the round shows 3 options.
    val picks = (distractorPool.shuffled().take(OPTIONS_PER_ROUND - 1) + target).shuffled()
    // The target's position is looked up after the shuffle, and taps are compared against this
    // index.
    val targetIndex = picks.indexOf(target)
    return if (isEmojiMode) {
        // The elvis only satisfies the nullable type, since emoji mode is chosen only when emoji
        // is non-null.
        QuizQuestion(
            isEmojiMode = true,
            prompt = target.emoji ?: target.term,
            instruction = "Tap the ${language.displayName} word",
            options = picks.map { it.term },
            targetIndex = targetIndex
        )
    } else {
        QuizQuestion(
            isEmojiMode = false,
            prompt = target.term,
            instruction = "What does this mean?",
            options = picks.map { it.translation },
            targetIndex = targetIndex
        )
    }
}
