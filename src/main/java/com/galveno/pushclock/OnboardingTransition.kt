/*
 * Clears the started-onboarding latch only when onboarded goes from true to false (null to false
 * leaves it set), then stores the current value as previous.
 */
package com.galveno.pushclock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun trackOnboardingTransition(prevOnboarded: MutableState<Boolean?>, onboarded: State<Boolean?>,
                              startedOnboarding: MutableState<Boolean>) {
    // When `onboarded` flips true→false, reset the onboarding-started latch.
    val prev = prevOnboarded.value
    val cur = onboarded.value
    if (prev == true && cur == false) startedOnboarding.value = false
    prevOnboarded.value = cur
}
