/*
 * Plays a Lottie animation loaded from a raw resource, looping forever unless the caller passes a
 * finite iteration count.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition

@Composable
fun LottieAnimationBox(
    resId: Int,
    modifier: Modifier = Modifier,
    iterations: Int = LottieConstants.IterateForever
) {
    // The composition loads asynchronously and stays null until the resource is parsed, so nothing
    // is drawn until then.
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(resId))
    // Progress runs from 0 to 1 for each iteration, and only starts once the composition is
    // non-null.
    val progress by animateLottieCompositionAsState(composition, iterations = iterations)

    LottieAnimation(
        composition = composition,
        progress = { progress },
        modifier = modifier
    )
}
