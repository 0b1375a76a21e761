package com.galveno.pushclock.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.galveno.pushclock.backend.AccountService

/** Deletes the account; on failure stores the error message, then clears the deleting flag. */
internal suspend fun deleteAccountAndReport(
    accountService: AccountService,
    deleteError: MutableState<String>,
    isDeleting: MutableState<Boolean>
) {
    // Failures never propagate. The message, or toString when the message is null, is stored
    // instead.
    runCatching { accountService.deleteAccount() }
        .onFailure { error ->
            deleteError.value = error.message ?: error.toString()
        }
    // This is reached after success or failure, so the flag is reset either way.
    isDeleting.value = false
}
