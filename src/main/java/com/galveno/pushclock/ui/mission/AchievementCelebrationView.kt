/*
 * Shows a full-screen celebration for an unlocked achievement, with the badge, a label, the title,
 * the description and a Done button fading in on a staggered timeline under a confetti overlay.
 * Five remembered Animatables hold each element's scale or alpha, and each is driven by its own
 * Unit-keyed LaunchedEffect, so all of them start together when the view enters composition.
 * Another effect may ask for an in-app review, but only during a live alarm and only for streak
 * requirements 1 or 3. Tapping Done calls onDone.
 */
package com.galveno.pushclock.ui.mission

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.alarm.LocalLiveAlarmId
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Achievement
import com.galveno.pushclock.models.AchievementTint
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.components.AchievementMedallion
import com.galveno.pushclock.ui.components.ConfettiView
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.screens.settings.launchInAppReview
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.getThemedPrimary
import kotlinx.coroutines.delay

@Composable
fun AchievementCelebrationView(achievement: Achievement, onDone: () -> Unit) {
    // The badge grows from 0.8 to full scale. The modifiers below read each value, so every
    // animation frame recomposes the affected element.
    val badgeScale = remember { Animatable(0.8f) }
    val badgeAlpha = remember { Animatable(0.0f) }
    val titleAlpha = remember { Animatable(0.0f) }
    val descAlpha = remember { Animatable(0.0f) }
    val buttonAlpha = remember { Animatable(0.0f) }

    val onBackground = MaterialTheme.colorScheme.onBackground

    // Each animation gets its own effect because animateTo suspends until it finishes; in one
    // coroutine they would run one after another. Timeline: badge 100–500 ms, title 350–750,
    // description 550–950, button 2000–2400.
    LaunchedEffect(Unit) {
        badgeAlpha.animateTo(1.0f, tween(durationMillis = 400, delayMillis = 100))
    }

    LaunchedEffect(Unit) {
        badgeScale.animateTo(1.0f, tween(durationMillis = 400, delayMillis = 100))
    }

    LaunchedEffect(Unit) {
        titleAlpha.animateTo(1.0f, tween(durationMillis = 400, delayMillis = 350))
    }

    LaunchedEffect(Unit) {
        descAlpha.animateTo(1.0f, tween(durationMillis = 400, delayMillis = 550))
    }

    LaunchedEffect(Unit) {
        buttonAlpha.animateTo(1.0f, tween(durationMillis = 400, delayMillis = 2000))
    }

    // This is null outside a live alarm.
    val liveAlarmId = LocalLiveAlarmId.current
    val appPrefs = rememberContainer().appPrefs
    // The safe cast gives null when the composition's context is not an Activity, and the review
    // effect then does nothing.
    val activity = LocalContext.current as? Activity

    // Only during a live alarm, and only once per qualifying streak milestone
    LaunchedEffect(Unit) {
        if (liveAlarmId == null || activity == null) return@LaunchedEffect
        val requirement = achievement.streakRequirement ?: return@LaunchedEffect
        // For example, a requirement of 7 returns here without touching prefs. A null requirement
        // exits on the line above.
        if (requirement != 1 && requirement != 3) return@LaunchedEffect

        // The review is launched only when this call returns true.
        if (appPrefs.claimReviewRequestForStreak(requirement)) {
            // The 2200 ms wait comes after the badge and text have fully appeared (950 ms), just
            // as the button begins fading in. If the view leaves composition during the wait, the
            // coroutine is cancelled and no review launches.
            delay(2_200)
            launchInAppReview(activity, false)
        }
    }

    // This circle fill is used only when there is no badge art: a solid tint at 18% alpha, or a
    // gradient with every stop at 30% alpha.
    val circleModifier = when (val tint = achievement.tint) {
        is AchievementTint.Solid -> Modifier.background(tint.tint.color.copy(alpha = 0.18f))
        is AchievementTint.Gradient -> Modifier.background(
            Brush.linearGradient(colors = tint.colors.map { it.copy(alpha = 0.3f) })
        )
    }

    // ConfettiView comes after the Column inside this Box, so it draws on top of all the content.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            MissionHeader(color = onBackground)
            // The weights 1 and 1.4 split the leftover height, placing the content above centre.
            // For example, 240 dp of free space gives 100 dp above and 140 dp below.
            Spacer(Modifier.weight(1f))

            if (achievement.badgeArt != null) {
                AchievementMedallion(
                    achievement, unlocked = true,
                    modifier = Modifier.scale(badgeScale.value).alpha(badgeAlpha.value),
                    size = 120.dp
                )
            } else {
                // Clipping comes before the background, so the tint fills only the circle. Scale
                // and alpha apply to the whole 120 dp box.
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .scale(badgeScale.value)
                        .alpha(badgeAlpha.value)
                        .clip(CircleShape)
                        .then(circleModifier),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = achievement.emoji, fontSize = 64.sp)
                }
            }

            Spacer(Modifier.height(20.dp))

            // The label and the title share titleAlpha, so they fade in together.
            Text(
                text = tr("Achievement Unlocked!").uppercase(),
                style = AppType.subtext,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp,
                color = getThemedPrimary(achievement.tint),
                modifier = Modifier.alpha(titleAlpha.value),
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = tr(achievement.title),
                style = AppType.title,
                color = onBackground,
                textAlign = TextAlign.Center,
                modifier = Modifier.alpha(titleAlpha.value)
            )

            Spacer(Modifier.height(20.dp))

            Text(
                text = tr(achievement.description),
                style = AppType.headline,
                color = onBackground.copy(alpha = 0.65f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp).alpha(descAlpha.value)
            )

            Spacer(Modifier.weight(1.4f))

            // The button fades in last, from 2000 ms, and passes onDone straight through as its
            // click handler.
            ThreeDButton(
                text = tr("Done"),
                onClick = onDone,
                modifier = Modifier.padding(bottom = 32.dp).alpha(buttonAlpha.value),
                variant = ThreeDButtonVariant.Green
            )
        }

        ConfettiView()
    }
}
