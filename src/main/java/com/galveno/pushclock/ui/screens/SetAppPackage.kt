/*
 * Adds the app's package name to the selected set when on is true and removes it otherwise,
 * storing a new set in the state.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.runtime.MutableState
import com.galveno.pushclock.appblock.InstalledApp

internal class SetAppPackage(
    private val selected: MutableState<Set<String>>,
    private val app: InstalledApp,
) : (Boolean) -> Unit {

    override fun invoke(on: Boolean) {
        selected.value =
            if (on) selected.value + app.packageName else selected.value - app.packageName
    }
}
