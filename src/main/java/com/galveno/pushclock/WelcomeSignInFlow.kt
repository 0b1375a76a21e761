/*
 * Unlike welcomeSignInClick, it neither clears signInMessage nor checks authentication before
 * completing sign-in.
 */
package com.galveno.pushclock

import androidx.compose.runtime.MutableState

import com.galveno.pushclock.di.AppContainer

/**
 * Completes the welcome sign-in while [isSigningIn] is raised.
 */
internal suspend fun welcomeSignInFlow(
    isSigningIn: MutableState<Boolean>,
    container: AppContainer,
    noPurchaseMessage: String,
    signInMessage: MutableState<String?>,
) {
    // Raised before the call and lowered only after it returns normally.
    isSigningIn.value = true
    completeWelcomeSignIn(container, noPurchaseMessage, signInMessage)
    isSigningIn.value = false
}
