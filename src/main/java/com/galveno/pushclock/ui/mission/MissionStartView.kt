/*
 * Shows an intro screen for a dismiss method: a header, an optional step label, an animated hero
 * icon, a headline naming the action, and a start button that calls onStart. Four Animatable
 * values start hidden, and each is driven by its own effect, so the icon, headline and button
 * appear in a staggered sequence. The layout reads their current values on every frame.
 * gateHeadline builds the headline text, dimming the whole sentence and then recoloring the action
 * phrase.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.DismissMethod
import com.galveno.pushclock.ui.components.MissionIcon
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.getThemedAccent

@Composable
fun MissionStartView(
    method: DismissMethod,
    stepLabel: String? = null,
    onStart: () -> Unit
) {
    // Starts at half size. The spring below animates it to 1 with a damping ratio of 0.55, which
    // is below 1, so the icon overshoots past full size before it settles.
    val heroScale = remember { Animatable(0.5f) }
    val heroAlpha = remember { Animatable(0f) }
    val textAlpha = remember { Animatable(0f) }
    val buttonAlpha = remember { Animatable(0f) }

    // Each animation gets its own effect so all four run at the same time; in a single coroutine
    // they would play one after another. Keying on Unit means they run once, when the view enters
    // composition. Resulting timeline: the hero fades in from 100 to 300 ms, the headline from 350
    // to 750 ms, and the button from 600 to 1000 ms.
    LaunchedEffect(Unit) {
        heroAlpha.animateTo(1f, tween(200, delayMillis = 100))
    }
    LaunchedEffect(Unit) {
        heroScale.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 200f))
    }
    LaunchedEffect(Unit) {
        textAlpha.animateTo(1f, tween(400, delayMillis = 350))
    }
    LaunchedEffect(Unit) {
        buttonAlpha.animateTo(1f, tween(400, delayMillis = 600))
    }

    val textColor = MaterialTheme.colorScheme.onBackground

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            MissionHeader(color = textColor)
            // When the label is null, nothing is drawn here and the header is followed directly by
            // the first spacer.
            if (stepLabel != null) {
                Text(
                    stepLabel,
                    fontWeight = FontWeight.SemiBold,
                    style = AppType.caption,
                    color = textColor.copy(alpha = 0.55f),
                    modifier = Modifier.padding(top = 24.dp)
                )
            }

            // This spacer and the one after the headline split the leftover height equally, so the
            // icon and headline sit midway between the header and the button.
            Spacer(Modifier.weight(1f))

            MissionIcon(
                method = method,
                size = 140.dp,
                modifier = Modifier.size(140.dp).scale(heroScale.value).alpha(heroAlpha.value)
            )

            // The offset follows the alpha. At alpha 0 the text is 10 dp lower, at 0.5 it is 5 dp
            // lower, and at 1 it rests, so it rises while fading in. The button below uses the
            // same rule.
            Text(
                gateHeadline(method = method, primary = textColor, secondary = textColor.copy(alpha = 0.55f)),
                lineHeight = 38.sp,
                style = AppType.title,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(top = 24.dp)
                    .alpha(textAlpha.value)
                    .offset(y = (10f * (1f - textAlpha.value)).dp)
            )

            Spacer(Modifier.weight(1f))

            ThreeDButton(
                text = tr("Start Mission"),
                onClick = onStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp)
                    .alpha(buttonAlpha.value)
                    .offset(y = (10f * (1f - buttonAlpha.value)).dp),
                variant = ThreeDButtonVariant.Tint(getThemedAccent(method))
            )
        }
    }
}

@Composable
private fun gateHeadline(method: DismissMethod, primary: Color, secondary: Color): AnnotatedString {
    // The action phrase is translated first and then inserted into the translated sentence
    // template, so each locale can place it anywhere in the sentence.
    val action = tr(method.gateActionTitle)
    val template = tr("%@ to turn off your alarm")
    val full = String.format(template, action)
    // Only the first occurrence is found. If the phrase is missing, indexOf returns -1 and the
    // whole sentence keeps the secondary color.
    val actionStart = full.indexOf(action)
    return buildAnnotatedString {
        append(full)
        // The whole sentence gets the dimmed color first; the primary span added next covers the
        // action phrase on top of it.
        addStyle(SpanStyle(color = secondary), 0, full.length)
        // Highlight the action phrase inside the sentence
        if (actionStart >= 0) addStyle(SpanStyle(color = primary), actionStart, actionStart + action.length)
    }
}
