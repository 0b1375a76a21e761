/*
 * Packs every input of a profile save into a no-argument function object, so callers can pass it
 * as a plain () -> Unit handler. canSave and trimmedName are fixed when the object is built. The
 * MutableState holders are shared, so whatever is in them when invoke runs is what save receives.
 */
package com.galveno.pushclock.ui.screens.settings

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.galveno.pushclock.backend.ProfileService

import kotlinx.coroutines.CoroutineScope

private class SaveProfileAction(
    private val canSave: Boolean,
    private val dismissKeyboard: () -> Unit,
    private val scope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val profileService: ProfileService,
    private val trimmedName: String,
    private val performHaptic: (HapticFeedbackType) -> Unit,
    private val onBack: () -> Unit,
    private val context: Context,
    private val pendingImageBytes: MutableState<ByteArray?>,
) : () -> Unit {
    /**
     * Each call forwards all eleven captured values to save in the same order.
     */
    override fun invoke() {
        save(
            canSave,
            dismissKeyboard,
            scope,
            isSaving,
            errorText,
            profileService,
            trimmedName,
            performHaptic,
            onBack,
            context,
            pendingImageBytes,
        )
    }
}
