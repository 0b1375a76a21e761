/*
 * Bundles a call to create with every value it needs, so the flow's create action can be passed
 * around as a no-argument function and run later with the captured state.
 */
package com.galveno.pushclock.ui.squads

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.galveno.pushclock.backend.ProfileService
import com.galveno.pushclock.squads.SquadInvite
import com.galveno.pushclock.squads.SquadService

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are held as live holders, so create sees whatever they contain when
 * invoke runs. The plain Booleans canCreate and needsDisplayName are fixed when this object is
 * built.
 */
private class SquadCreateFlowScreenCreate(private val canCreate: Boolean, private val dismissKeyboard: Function0<Unit>, private val scope: CoroutineScope, private val isCreating: MutableState<Boolean>, private val errorText: MutableState<String?>, private val needsDisplayName: Boolean, private val profileService: ProfileService?, private val squadService: SquadService, private val performHaptic: (HapticFeedbackType) -> Unit, private val context: Context, private val displayName: MutableState<String?>, private val name: MutableState<String?>, private val emoji: MutableState<String?>, private val createdInvite: MutableState<SquadInvite?>) : Function0<Unit> {
    override fun invoke() {
        create(canCreate, dismissKeyboard, scope, isCreating, errorText, needsDisplayName, profileService, squadService, performHaptic, context, displayName, name, emoji, createdInvite)
    }
}
