package com.galveno.pushclock.ui.screens

import com.galveno.pushclock.di.AppContainer

/**
 * Only ever writes true; nothing here clears the dismissal again.
 */
private suspend fun dismissBackupCard(container: AppContainer) { container.appPrefs.setHasDismissedBackupCard(true) }
