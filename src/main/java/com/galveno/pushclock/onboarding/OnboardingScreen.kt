/*
 * Runs the onboarding questionnaire and turns its answers into a staged first alarm.
 * OnboardingScreen holds an OnboardingState across recompositions and saved state, draws a header
 * with a back arrow and progress bar, and hands the current step to StepBody, which picks one body
 * per step type. Answers go straight into the state's fields, and the shared Continue button calls
 * next(), which moves the state on. On the last step, next() also runs finishOnboarding in a
 * coroutine. finishOnboarding builds a MissionConfig and Alarm from the state, stages the alarm
 * and sets the completed flag. NotificationBody, ChoiceRow and FactRow are small building blocks
 * used by the step bodies.
 */
package com.galveno.pushclock.onboarding

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galveno.pushclock.analytics.AnalyticsEvent
import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.models.MissionConfig
import com.galveno.pushclock.models.Weekday
import com.galveno.pushclock.onboarding.components.LottieInfoStep
import com.galveno.pushclock.onboarding.components.MissionDemoOverlay
import com.galveno.pushclock.onboarding.components.SetupProgressStep
import com.galveno.pushclock.onboarding.components.SignatureCanvas
import com.galveno.pushclock.ui.components.DismissMethodPicker
import com.galveno.pushclock.ui.components.OnboardingSoundPicker
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.components.WheelTimePicker
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The onboarding questionnaire over [OnboardingData.steps], driven by [OnboardingState]. Back at
 * the first step leaves through [onCompleted] (back to Welcome). The last step stages the first
 * alarm from the answers and marks onboarding completed; it grants no access, so an unpaid user
 * lands on the subscription gate and the staged alarm is adopted once access is granted.
 */
@Composable
fun OnboardingScreen(onCompleted: () -> Unit) {
    val container = rememberContainer()
    val scope = rememberCoroutineScope()
    val prefs = container.appPrefs
    // Until the start-index preference flow yields a non-null value, the screen composes nothing,
    // so the state below is only ever built from a loaded start index.
    val startIndex = prefs.devOnboardingStartIndex.collectAsStateWithLifecycle<Int?>(initialValue = null).value ?: return
    // The saver from OnboardingState restores the state after recreation; the factory lambda runs
    // only when nothing was restored, so startIndex only takes effect the first time the state is
    // built.
    val state = rememberSaveable(saver = OnboardingState.saver(OnboardingData.steps, prefs, scope, onCompleted)) {
        OnboardingState(OnboardingData.steps, prefs, scope, onCompleted, startIndex)
    }
    // Read on every recomposition from the state's current index, so the header, body and button
    // always describe the same step.
    val step = state.currentStep
    var showDemo by remember { mutableStateOf(false) }

    // Keyed on the index, so the event fires once per step change, and again when the user comes
    // back to a step. It reports the step captured in the composition that launched it.
    LaunchedEffect(state.currentIndex) {
        AnalyticsService.shared.track(
            AnalyticsEvent.ONBOARDING_STEP_VIEWED,
            mapOf("step_id" to step.id, "step_type" to step.stepType, "step_index" to state.currentIndex),
        )
    }

    // Collects the step's answer; the last step finishes onboarding instead of moving on.
    fun next() {
        // Read before advance(), because advance() may move the index, and only a tap on the step
        // that was last at the time may finish onboarding.
        val isLast = state.currentIndex == state.steps.lastIndex
        state.advance()
        if (!isLast) return
        // The completion event is tracked only after the alarm is staged and the flag is written,
        // since both run in order inside one coroutine.
        scope.launch {
            finishOnboarding(container, state)
            AnalyticsService.shared.track(AnalyticsEvent.ONBOARDING_COMPLETED)
        }
    }

    // System back goes through the same goBack() as the arrow below, so both leave through
    // onCompleted at the first step.
    BackHandler { state.goBack() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.current.background)
            .safeDrawingPadding()
            .padding(horizontal = Spacing.screenMargin),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { state.goBack() }) {
                Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = tr("Back"), modifier = Modifier.size(20.dp))
            }
            // Progress is passed as a lambda, so the bar reads the state's progress itself.
            LinearProgressIndicator(
                progress = { state.progress },
                modifier = Modifier.weight(1f).height(6.dp),
                color = AppTheme.current.accent,
            )
        }
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(top = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        ) {
            // Info steps are skipped here because StepBody draws their text itself, with or
            // without an animation.
            if (step !is OnboardingStep.Info) {
                Text(
                    text = state.interpolate(tr(step.text)).orEmpty(),
                    style = AppType.title,
                )
                step.subtitle?.let { subtitle ->
                    Text(
                        text = state.interpolate(tr(subtitle)).orEmpty(),
                        style = AppType.body,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Steps that advance on their own (Setup, Notification) get next() as onNext; onTryIt
            // only raises the flag that shows the demo overlay.
            StepBody(state, step, onNext = ::next, onTryIt = { showDemo = true })
        }
        // The setup step advances itself; the notification step has its own Allow/Don't Allow.
        if (step !is OnboardingStep.Setup && step !is OnboardingStep.Notification) {
            // Only MorningPlan can change the label; the button stays disabled until the state's
            // canContinue allows the current answer.
            ThreeDButton(
                text = tr((step as? OnboardingStep.MorningPlan)?.buttonText ?: "Continue"),
                onClick = ::next,
                modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.lg),
                variant = ThreeDButtonVariant.Ink,
                enabled = state.canContinue,
            )
        }
    }

    // Drawn after the Column, so the overlay covers the whole screen. Finishing the demo and
    // skipping it both just hide it; neither changes the answers.
    if (showDemo) {
        MissionDemoOverlay(
            methodId = state.methodId,
            repGoal = state.repGoal,
            selectedObjectIds = state.objectIds.orEmpty(),
            onComplete = { showDemo = false },
            onSkip = { showDemo = false },
        )
    }
}

@Composable
private fun ColumnScope.StepBody(
    state: OnboardingState,
    step: OnboardingStep,
    onNext: () -> Unit,
    onTryIt: () -> Unit,
) {
    val container = rememberContainer()
    // weight(1f) needs the ColumnScope receiver; every branch uses this modifier, so each body
    // fills the height left between the header and the button.
    val body = Modifier.weight(1f).fillMaxWidth()
    when (step) {
        is OnboardingStep.Question -> Column(
            modifier = body.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Selection compares the untranslated option, and tr is applied only to the label, so
            // the stored answer is the same in every language.
            step.options.forEach { option ->
                ChoiceRow(tr(option), selected = state.selectedOption == option) { state.selectOption(option) }
            }
        }

        is OnboardingStep.Info -> Box(body) {
            val lottieRes = step.lottieRes
            if (lottieRes != null) {
                LottieInfoStep(lottieRes, state.interpolate(tr(step.text)).orEmpty(), step.subtitle?.let { state.interpolate(tr(it)) })
            } else {
                Text(state.interpolate(tr(step.text)).orEmpty(), style = AppType.title)
            }
        }

        is OnboardingStep.TimePicker -> Box(body, contentAlignment = Alignment.Center) {
            // Keyed on the step, so the wheel starts again from the state's seed on each picker.
            androidx.compose.runtime.key(step.id) {
                // Each wheel change writes hour and minute together, so the state never holds a
                // half-updated time.
                WheelTimePicker(
                    initialHour = state.pickerHour,
                    initialMinute = state.pickerMinute,
                ) { hour, minute ->
                    state.pickerHour = hour
                    state.pickerMinute = minute
                }
            }
        }

        is OnboardingStep.DayPicker -> Column(body, verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // Toggles membership in the repeat-day set: a tap on a chosen day removes it and a tap
            // on any other day adds it. Days are listed starting on Sunday.
            Weekday.sundayFirst.forEach { day ->
                ChoiceRow(day.fullName, selected = day in state.repeatDays) {
                    state.repeatDays = if (day in state.repeatDays) state.repeatDays - day else state.repeatDays + day
                }
            }
        }

        is OnboardingStep.MethodsShowcase -> Box(body) {
            // A rep goal of -1 in the state means none, and takeIf passes that as null. The photo
            // prompt, its handler and onSetExerciseActive are fixed or no-ops here, so onboarding
            // never records a custom prompt. On a new selection the rep goal is reset to the
            // method's default, or to -1 when the method needs none. Objects, language, difficulty
            // and pool are kept, and finishOnboarding drops the ones the chosen method does not
            // support.
            DismissMethodPicker(
                selectedId = state.methodId,
                selectedRepGoal = state.repGoal.takeIf { it > 0 },
                selectedObjectIds = state.objectIds,
                selectedLanguage = state.quizLanguage,
                selectedDifficulty = state.mathDifficulty,
                customPhotoPrompt = "",
                onSelect = { id ->
                    state.methodId = id
                    val method = DismissMethods.byId(id)
                    state.repGoal = if (method.requiresRepGoal) method.defaultRepGoal else -1
                },
                onRepGoalChange = { state.repGoal = it },
                onObjectIdsChange = { state.objectIds = it },
                onLanguageChange = { state.quizLanguage = it },
                onDifficultyChange = { state.mathDifficulty = it },
                onCustomPhotoPromptChange = { },
                randomPoolIds = state.randomPoolIds.orEmpty(),
                onRandomPoolChange = { state.randomPoolIds = it },
                onTryIt = onTryIt,
                tryItEnabled = true,
                onSetExerciseActive = { },
                scrollContentPadding = Spacing.lg,
                onboarding = true,
            )
        }

        is OnboardingStep.SoundPicker -> Box(body) {
            // Toggling compares with the sound that is playing now: a tap on that sound stops it,
            // and a tap on any other sound starts a preview of it.
            val preview = container.soundPreviewManager
            OnboardingSoundPicker(
                selected = state.sound,
                playingSound = preview.playingSound,
                onSelect = { state.sound = it },
                onTogglePlay = { sound -> if (preview.playingSound == sound) preview.stop() else preview.preview(sound) },
                onStopPreview = { preview.stop() },
                onDeleteSong = { id -> container.customSoundStore.delete(id) },
            )
        }

        is OnboardingStep.Referral -> Box(body) { ReferralCodeView(state) }

        is OnboardingStep.Commitment -> Box(body) {
            // The signature line shows the goal time, formatted by OnboardingState, and the canvas
            // reports through the callback whether something has been drawn.
            SignatureCanvas(OnboardingState.formatTime(state.goalHour, state.goalMinute), state.hasSignature) {
                state.hasSignature = it
            }
        }

        is OnboardingStep.Setup -> Box(body) { SetupProgressStep(onComplete = onNext) }

        is OnboardingStep.Notification -> NotificationBody(body, onNext)

        is OnboardingStep.TimeLosing -> Column(body, verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            // Scales one daily figure with integer math. For example, 25 min a day gives 175 min a
            // week and 25 * 30 / 60 = 12 h a month, with the .5 cut off.
            val minutes = state.dailyMinutesLost
            FactRow("$minutes min", tr("a day"))
            FactRow("${minutes * 7} min", tr("a week"))
            FactRow("${minutes * 30 / 60} h", tr("a month"))
        }

        is OnboardingStep.Graph -> Column(body, verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            Text(tr("Morning Energy Levels"), style = AppType.headline)
            FactRow(tr("Snooze Cycle"), tr("GROGGY ZONE"))
            FactRow(tr("PushClock Protocol"), tr("You're up. Day started."))
            Text(tr("Avoid the 'groggy zone'. PushClock launches you straight into alertness."), style = AppType.subtext)
        }

        is OnboardingStep.BarComparison -> Column(body, verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            FactRow(tr("Without PushClock"), tr("20%"))
            FactRow(tr("With PushClock"), tr("5x"))
            Text(tr("PushClock makes it easy and holds you accountable."), style = AppType.subtext)
        }

        is OnboardingStep.OneAlarm -> Column(body, verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            Text(tr("PushClock uses a special alarm technology that guarantees your alarm will ring, even in silent mode or Do Not Disturb."), style = AppType.subtext)
            FactRow(tr("Rings through Silent Mode"), tr("Your alarm will sound even if your phone is on silent."))
            FactRow(tr("Bypasses Do Not Disturb"), tr("No focus mode can block your wake-up call."))
            FactRow(tr("Impossible to snooze"), tr("You must open PushClock and complete your challenge to stop it."))
        }

        is OnboardingStep.MissionRationale -> Column(body, verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            // The title depends on the method chosen earlier, so it changes with the showcase
            // answer.
            val method = DismissMethods.byId(state.methodId)
            Text(tr(method.rationaleTitle), style = AppType.title)
            Text(tr("No way to snooze.\nNo way to ignore."), style = AppType.body)
        }

        is OnboardingStep.Rating -> Column(body, verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            Text(tr("THE #1 ANTI-SNOOZE ALARM APP"), style = AppType.label)
            Text(tr("+15K REVIEWS"), style = AppType.headline)
            FactRow(tr("Morning Game Changer"), tr("Simple concept but it really works. The push-ups wake me up way better than any alarm sound ever did. Haven't hit snooze in weeks."))
        }

        is OnboardingStep.MorningPlan -> Column(body, verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            Text(tr("Here's tomorrow, step by step."), style = AppType.subtext)
            FactRow(tr("Tonight - alarm armed"), tr("Sleep easy. PushClock is on duty."))
            FactRow(OnboardingState.formatTime(state.goalHour, state.goalMinute), tr("Full volume. No snooze button anywhere."))
            // The method's label is translated like every other fixed string before it is shown.
            FactRow(tr(DismissMethods.byId(state.methodId).label), tr("Momentum before your first coffee."))
        }

        // Quote, and the types the data doesn't use: the title and subtitle above say it all.
        else -> Box(body)
    }
}

@Composable
private fun NotificationBody(modifier: Modifier, onNext: () -> Unit) {
    // The result callback ignores whether the permission was granted: onNext runs either way, so
    // onboarding goes on after a denial.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onNext() }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.Bottom)) {
        ThreeDButton(
            text = tr("Allow"),
            onClick = {
                // Below Android 13 notifications need no runtime permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Only from API 33 is there a runtime POST_NOTIFICATIONS permission; onNext
                    // runs once the system dialog returns.
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    onNext()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            variant = ThreeDButtonVariant.Ink,
        )
        // Moves on without asking; the 44dp minimum height keeps the text a usable tap target.
        Text(
            text = tr("Don't Allow"),
            style = AppType.subtext,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).pressable(onClick = onNext).padding(Spacing.sm),
        )
    }
}

/**
 * A selected row is drawn in the accent colour, with inkLabel text and a dot, and an unselected
 * row on the plain surface.
 */
@Composable
private fun ChoiceRow(text: String, selected: Boolean, onClick: () -> Unit) {
    val theme = AppTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface(background = if (selected) theme.accent else theme.surface)
            .pressable(onClick = onClick)
            .padding(Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            style = AppType.headline,
            color = if (selected) theme.inkLabel else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
        if (selected) Box(Modifier.size(10.dp).background(theme.inkLabel, CircleShape))
    }
}

@Composable
private fun FactRow(title: String, detail: String) {
    // A bold title over a muted detail on one card; the informational steps are built from a stack
    // of these.
    Column(
        modifier = Modifier.fillMaxWidth().cardSurface().padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        Text(title, style = AppType.headline, fontWeight = FontWeight.Bold)
        Text(detail, style = AppType.subtext, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Stages the first alarm from the answers (adopted by AlarmStore.materializePendingAlarm once
 * access is granted) and marks onboarding completed. Access is not granted here.
 */
private suspend fun finishOnboarding(container: com.galveno.pushclock.di.AppContainer, state: OnboardingState) {
    // Looked up once, so that every field below is kept or dropped by the capabilities of the
    // chosen method.
    val method = DismissMethods.byId(state.methodId)
    // Each optional field is kept only when the method uses it, and is null otherwise. For
    // example, a repGoal of 20 left over from an earlier pick becomes null for a method that needs
    // no goal, -1 becomes null in every case, and an empty random pool becomes null.
    val mission = MissionConfig(
        dismissMethodId = state.methodId,
        repGoal = state.repGoal.takeIf { method.requiresRepGoal && it > 0 },
        selectedObjectIds = state.objectIds.takeIf { method.supportsObjectSelection },
        quizLanguage = state.quizLanguage.takeIf { method.supportsLanguageSelection },
        mathDifficulty = state.mathDifficulty.takeIf { method.supportsMathDifficultySelection },
        randomPoolIds = state.randomPoolIds.takeIf { method.supportsRandomPool && !it.isNullOrEmpty() },
    )
    // The first-alarm picker writes the goal time, so the alarm rings at the goal.
    container.alarmStore.stagePendingAlarm(
        Alarm(
            hour = state.goalHour,
            minute = state.goalMinute,
            repeatDays = state.repeatDays,
            missions = listOf(mission),
            sound = state.sound,
        ),
    )
    // The flag is read first and written only when it is still false, so a repeated finish does
    // not write it again.
    if (!container.appPrefs.onboardingCompleted.first()) container.appPrefs.setOnboardingCompleted(true)
}
