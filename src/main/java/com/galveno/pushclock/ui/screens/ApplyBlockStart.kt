/*
 * Saves a block start hour and minute through the store.
 */
package com.galveno.pushclock.ui.screens

import com.galveno.pushclock.appblock.AppBlockStore

private suspend fun applyBlockStart(store: AppBlockStore, hour: Int, minute: Int) {
    store.setBlockStart(hour, minute)
}
