/*
 * Hands a new set of blocked package names to the store.
 */
package com.galveno.pushclock.ui.screens

import com.galveno.pushclock.appblock.AppBlockStore

private suspend fun applyBlockedPackages(store: AppBlockStore, packages: Set<String>) {
    store.setBlockedPackages(packages)
}
