package com.galveno.pushclock

import androidx.compose.runtime.MutableState

import com.galveno.pushclock.di.AppContainer

/**
 * Shows the sign-in page when signed out; otherwise completes the welcome
 * sign-in while [isSigningIn] is raised.
 */
internal suspend fun welcomeSignInClick(
    container: AppContainer,
    signInMessage: MutableState<String?>,
    isSigningIn: MutableState<Boolean>,
    noPurchaseMessage: String,
    showWelcomeSignIn: MutableState<Boolean>,
) {
    signInMessage.value = null
    if (!container.accountService.isAuthenticated.value) {
        showWelcomeSignIn.value = true
        return
    }
    isSigningIn.value = true
    completeWelcomeSignIn(container, noPurchaseMessage, signInMessage)
    isSigningIn.value = false
}
