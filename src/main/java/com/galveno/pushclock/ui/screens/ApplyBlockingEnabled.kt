/*
 * Passes the wanted blocking on or off state to the store.
 */
package com.galveno.pushclock.ui.screens

import com.galveno.pushclock.appblock.AppBlockStore

private suspend fun applyBlockingEnabled(store: AppBlockStore, want: Boolean) {
    store.setBlockingEnabled(want)
}
