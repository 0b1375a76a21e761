/*
 * Runs each mission that needs no camera, microphone or sensor through MissionFlow in a test
 * activity on a 411dp-wide screen. Each test reads the prompt off the screen, works out the right
 * answer, usually gives one wrong answer to see it refused, then answers right through all five
 * rounds. Before the last answer each test turns autoAdvance off, because the success screen's
 * looping animations never let Compose go idle; advanceUntil then steps the clock by hand until
 * the success text shows.
 */
package com.galveno.pushclock.ui.mission

import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.models.QuizLanguage
import com.galveno.pushclock.models.QuizWordBankLoader
import com.galveno.pushclock.ui.theme.PushClockTheme
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import com.galveno.pushclock.verification.PhotoVerificationOutcome
import com.galveno.pushclock.verification.PhotoVerifiers
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The missions that need no camera, microphone or sensor, hosted as the try-it runs them (backend off). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class QuizMissionsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Every mission shows this text on completion, and the tests wait for it.
     */
    private val success = "Alarm turned off!"

    @Test
    fun mathRefusesAWrongAnswerAndAdvancesOnRightOnesToTheTarget() {
        // Each difficulty draws from its own ranges: hard never shows an operand below 13, easy none above 20.
        val level = mutableStateOf("easy")
        // The content is set here rather than through hostMission, so that key(level.value) can
        // throw away the old flow and start a fresh one at round 1 whenever the difficulty
        // changes.
        compose.setContent {
            PushClockTheme {
                key(level.value) {
                    MissionFlow(methodId = "math", streak = 1, weekStatuses = emptyMap(), consumePendingAchievement = { null }, onFinished = {}, mathDifficulty = level.value)
                }
            }
        }
        // Each pair is a difficulty and the inclusive range that both operands must fall in; for
        // example, medium allows 3 through 99.
        for ((difficulty, operands) in listOf("easy" to 1..20, "medium" to 3..99, "hard" to 13..999)) {
            level.value = difficulty
            // The last round of the previous difficulty left the clock manual, so it is turned
            // back on here.
            compose.mainClock.autoAdvance = true
            // The operators are the minus and times signs the screen shows, not ASCII '-' and '*'.
            val problem = Regex("""(\d+) ([+−×]) (\d+)""")
            repeat(5) { round ->
                compose.waitText("${round + 1} of 5")
                // shownText returns the whole problem text; matchEntire splits it into the first
                // operand, the operator and the second operand.
                val (a, op, b) = problem.matchEntire(compose.shownText(problem))!!.destructured
                assertTrue("$difficulty: $a $op $b", a.toInt() in operands && b.toInt() in operands)
                // Subtraction can go negative: "7 − 9" expects -2.
                val answer = when (op) { "+" -> a.toInt() + b.toInt(); "−" -> a.toInt() - b.toInt(); else -> a.toInt() * b.toInt() }
                if (round == 0) {
                    // Refused: the field is cleared and the problem stays.
                    compose.onNode(hasSetTextAction()).performTextReplacement((answer + 1).toString())
                    compose.onNodeWithText("Submit").performClick()
                    // A refused answer is cleared, so this waits until no text field still holds
                    // the wrong number.
                    compose.waitUntil(3_000) { compose.onAllNodes(hasSetTextAction() and hasText((answer + 1).toString())).fetchSemanticsNodes().isEmpty() }
                    // The progress stays at round 1 and the same problem stays on screen.
                    compose.onNodeWithText("1 of 5").assertExists()
                    compose.onNodeWithText("$a $op $b").assertExists()
                }
                compose.onNode(hasSetTextAction()).performTextReplacement(answer.toString())
                // Only the fifth right answer leads to the success screen, so the clock is held
                // just before that click.
                if (round == 4) compose.mainClock.autoAdvance = false
                compose.onNodeWithText("Submit").performClick()
            }
            compose.advanceUntil(success)
        }
    }

    @Test
    fun memoryRepeatsTheShownTilesAndAWrongTapReplaysTheSamePattern() {
        // The tile indices found in each round are collected in order, so every later round can
        // replay the known prefix before trying the next guess.
        compose.hostMission("memory")
        compose.waitText("Repeat the pattern")
        // The tiles are every clickable node except Skip, addressed by their index.
        val tiles = compose.onAllNodes(hasClickAction() and !hasText("Skip", substring = true))
        val known = mutableListOf<Int>()
        var wrongTaps = 0
        while (known.size < 5) {
            val round = known.size + 1
            compose.waitText("$round of 5")
            // Find this round's new tile: the prefix is known from earlier rounds; a wrong guess replays the pattern.
            for (guess in 0..3) {
                compose.waitText("Repeat the pattern")
                known.forEach { tiles[it].performClick() }
                // A right last tile opens the success screen, which never idles, so the clock is
                // held before the tap.
                if (round == 5) compose.mainClock.autoAdvance = false
                tiles[guess].performClick()
                if (round == 5) {
                    // The last tile: either the success screen (animations never idle) or a replay.
                    var outcome: Boolean? = null
                    // This gives at most 40 steps of 100 ms, or 4 s of clock time, and stops at
                    // the first of success or a replay.
                    repeat(40) {
                        if (outcome == null) {
                            compose.mainClock.advanceTimeBy(100)
                            if (compose.shows(success)) outcome = true else if (compose.shows("Watch the pattern")) outcome = false
                        }
                    }
                    if (outcome == true) { known += guess; break }
                    // After a wrong last tile the clock runs again, so waitForIdle below can
                    // return.
                    compose.mainClock.autoAdvance = true
                }
                compose.waitForIdle()
                compose.waitUntil(5_000) { compose.shows("Repeat the pattern") }
                // If the counter moved to the next round, the guess was right.
                if (compose.shows("${round + 1} of 5")) { known += guess; break }
                wrongTaps++
                // A wrong tap keeps the pattern and the progress: the round restarts from its first tile.
                compose.onNodeWithText("$round of 5").assertExists()
            }
            // Each round adds exactly one tile to the known pattern.
            assertEquals(round, known.size)
        }
        compose.advanceUntil(success)
        compose.onNodeWithText("🧠 5").assertExists()
        // A run with no wrong tap is only possible when every step used the same tile, for example
        // tile 0 five times, because guess 0 is then always right.
        assertTrue("at least one wrong guess was refused", wrongTaps > 0 || known.distinct().size == 1)
    }

    @Test
    fun typeCodeRefusesATypoAndAcceptsTheShownCode() {
        compose.hostMission("typecode")
        // The code is six characters, drawn from A–Z and 2–9.
        val code = compose.shownText(Regex("[A-Z2-9]{6}"))
        // The last character becomes 'A', or 'B' if it was 'A', so the typo always differs; for
        // example, "K7QX2A" becomes "K7QX2B".
        val typo = code.dropLast(1) + if (code.last() == 'A') 'B' else 'A'
        compose.onNode(hasSetTextAction()).performTextReplacement(typo)
        compose.waitUntil(3_000) { compose.onAllNodes(hasSetTextAction() and hasText(typo)).fetchSemanticsNodes().isEmpty() }
        // The header is still shown, so the mission did not end on the typo.
        compose.onNodeWithText("WAKE-UP CHECK").assertExists()
        compose.mainClock.autoAdvance = false
        // No Submit is pressed, and the code is typed in lowercase in two groups of three, as in
        // "abc def". Entering it alone must be accepted despite the case and the space.
        compose.onNode(hasSetTextAction()).performTextReplacement(code.chunked(3).joinToString(" ").lowercase())
        compose.advanceUntil(success)
        compose.onNodeWithText("⌨️ $code").assertExists()
    }

    /** ISO code whose English name is [name], as a flag emoji, or null. */
    private fun flagOf(name: String): String? = Locale.getISOCountries()
        .firstOrNull { Locale("", it).getDisplayCountry(Locale.ENGLISH) == name }
        ?.let { cc -> cc.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("") }

    @Test
    fun flagsQuizMarksAWrongFlagAndAdvancesOnTheRightOne() {
        compose.hostMission("flags")
        var marked = 0
        repeat(5) { round ->
            compose.waitText("${round + 1} of 5")
            val name = compose.shownText(Regex("Which flag is for (.+)\\?")).removePrefix("Which flag is for ").removeSuffix("?")
            val options = compose.onAllNodes(hasClickAction() and !hasText("Skip", substring = true))
            // Only the first two options are read as the flag choices.
            val emojis = (0..1).map { options[it].fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
            // right is the index of the correct flag, or null when no ISO country has that English
            // name or its flag is not among the options.
            val right = flagOf(name)?.let { emojis.indexOf(it) }?.takeIf { it >= 0 }
            // When the right flag is known, the other one is tapped first; otherwise option 0 is
            // tapped blindly.
            val first = if (right != null) 1 - right else 0
            compose.clickAndCheck(options[first]) {
                if (right != null) { compose.onNodeWithText("Try again").assertExists(); marked++ }
            }
            // The second option is only tapped if the first tap was wrong; a right blind tap has
            // already advanced the round.
            if (right != null || compose.shows("Try again")) {
                compose.waitUntil(3_000) { !compose.shows("Try again") }
                compose.onNodeWithText("${round + 1} of 5").assertExists()
                if (round == 4) compose.mainClock.autoAdvance = false
                options[1 - first].performClick()
            }
        }
        compose.advanceUntil(success)
        // This needs at least one round whose country name resolved to a shown flag.
        assertTrue("a wrong flag was marked", marked > 0)
    }

    @Test
    fun languageQuizAsksFromTheWordBankAndMarksAWrongAnswer() {
        // The same word bank the mission uses gives the expected answers, independently of the
        // screen.
        val bank = QuizWordBankLoader.load(compose.activity, QuizLanguage.SPANISH)
        compose.hostMission("languagequiz", quizLanguage = "spanish")
        compose.waitText("SPANISH QUIZ")
        repeat(5) { round ->
            compose.waitText("${round + 1} of 5")
            val emojiMode = compose.shows("Tap the Spanish word")
            // In term mode the prompt must be non-clickable text, so that an option label is not
            // taken for it.
            val prompt = if (emojiMode) bank.mapNotNull { it.emoji }.first { compose.shows(it) } else bank.map { it.term }.first { compose.onAllNodes(hasText(it) and !hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            // A set is used because several bank entries can share one emoji or term, and any of
            // their answers counts as right.
            val right = bank.filter { (if (emojiMode) it.emoji else it.term) == prompt }.map { if (emojiMode) it.term else it.translation }.toSet()
            val options = compose.onAllNodes(hasClickAction() and !hasText("Skip", substring = true))
            val labels = (0 until 4).map { options[it].fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
            if (round == 0) {
                // Round 0 first taps a label outside the right set, and holds the clock so that
                // "Try again" is seen before it fades.
                compose.clickAndCheck(options[labels.indexOfFirst { it !in right }]) { compose.onNodeWithText("Try again").assertExists() }
                compose.waitUntil(3_000) { !compose.shows("Try again") }
                compose.onNodeWithText("1 of 5").assertExists()
            }
            if (round == 4) compose.mainClock.autoAdvance = false
            options[labels.indexOfFirst { it in right }].performClick()
        }
        compose.advanceUntil(success)
    }

    /**
     * One stroke is a 300 ms swipe across the root, from 30%/35% to 70%/50% of its width and
     * height.
     */
    private fun drawStroke() = compose.onRoot().performTouchInput {
        swipe(Offset(width * 0.3f, height * 0.35f), Offset(width * 0.7f, height * 0.5f), durationMillis = 300)
    }

    @Test
    fun drawingSpinsAPromptThenUndoAndClearEmptyTheCanvasAndASubmitPassesOfflineWithoutABackend() {
        compose.hostMission("drawing")
        compose.waitText("DRAW THIS")
        compose.waitUntil(8_000) { compose.onAllNodes(hasText("Start Drawing  →") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Start Drawing  →").performClick()
        // After the prompt spin, a "DRAW: …" header names the prompt.
        compose.waitUntil(5_000) { compose.onAllNodes(textMatching(Regex("DRAW: .+"))).fetchSemanticsNodes().isNotEmpty() }
        // The whole tool row fits a 411dp-wide phone: Clear keeps its size.
        compose.onNodeWithContentDescription("Clear").assertWidthIsEqualTo(28.dp)
        // An empty canvas is never sent: after Undo and after Clear, Submit does nothing.
        drawStroke()
        // One stroke followed by Undo leaves the canvas empty, so this Submit must be ignored.
        compose.onNodeWithContentDescription("Undo").performClick()
        compose.onNodeWithText("Submit").performClick()
        drawStroke(); drawStroke()
        // Clear empties the canvas after two strokes just the same.
        compose.onNodeWithContentDescription("Clear").performClick()
        compose.onNodeWithText("Submit").performClick()
        compose.waitForIdle()
        // Neither empty submit completed the mission.
        assertTrue(!compose.shows(success))
        drawStroke()
        compose.mainClock.autoAdvance = false
        // With one stroke on the canvas, Submit completes the mission even though no backend is
        // configured.
        compose.onNodeWithText("Submit").performClick()
        compose.advanceUntil(success)
    }

    @Test
    fun randomResolvesToAMethodFromItsPool() {
        // A pool holding only math must resolve to the math mission.
        compose.hostMission("random", randomPoolIds = listOf("math"))
        compose.waitText("MATH PROBLEMS")
    }
}
