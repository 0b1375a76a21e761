package com.galveno.pushclock.ui.screens.settings

import com.galveno.pushclock.backend.AccountService

/** Signs out of the account. */
internal suspend fun signOutAccount(accountService: AccountService) {
    // Exceptions from signOut reach the caller, since nothing is caught here.
    accountService.signOut()
}
