/*
 * Saves the clip through the store with the current name and trim bounds, then either reports the
 * new sound or clears the saving flag and raises the error flag.
 */
package com.galveno.pushclock.ui.sounds

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableLongState
import com.galveno.pushclock.data.CustomSoundStore
import com.galveno.pushclock.models.AlarmSound
import java.io.File

/** Persists the trimmed clip to the library and reports the new sound up. */
private suspend fun saveTrim(
    store: CustomSoundStore,
    file: File,
    onSaved: (AlarmSound) -> Unit,
    name: MutableState<String>,
    startMs: MutableLongState,
    endMs: MutableLongState,
    saving: MutableState<Boolean>,
    saveError: MutableState<Boolean>,
) {
    // The state values are read once, when this suspending call starts.
    val saved = store.add(
        name.value,
        file,
        startMs.longValue,
        endMs.longValue,
    )
    // A null result from add counts as failure; success leaves both flags unchanged.
    if (saved != null) onSaved(AlarmSound.custom(saved.id))
    else {
        saving.value = false
        saveError.value = true
    }
}
