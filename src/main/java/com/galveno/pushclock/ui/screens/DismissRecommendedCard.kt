package com.galveno.pushclock.ui.screens

import com.galveno.pushclock.di.AppContainer

/**
 * Only ever writes true; nothing here lets the card return.
 */
private suspend fun dismissRecommendedCard(container: AppContainer) { container.appPrefs.setRecommendedCardDismissed(true) }
