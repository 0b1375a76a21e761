/*
 * Flips the app's package in the selected set based on the isOn given at construction, not on the
 * set's current contents.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.runtime.MutableState
import com.galveno.pushclock.appblock.InstalledApp

internal class ToggleAppPackage(
    private val selected: MutableState<Set<String>>,
    private val isOn: Boolean,
    private val app: InstalledApp,
) : () -> Unit {

    override fun invoke() {
        selected.value =
            if (isOn) selected.value - app.packageName else selected.value + app.packageName
    }
}
