/*
 * Bundles the captured scope, haptic callback, service, squad id and share state with
 * inviteFriends, so the call can be passed around as a plain no-argument function.
 */
package com.galveno.pushclock.ui.squads

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.galveno.pushclock.squads.SquadInvite
import com.galveno.pushclock.squads.SquadService
import kotlinx.coroutines.CoroutineScope

/** Runs inviteFriends for the given squad when invoked. */
internal class InviteFriendsAction(
    private val scope: CoroutineScope,
    private val performHaptic: (HapticFeedbackType) -> Unit,
    private val squadService: SquadService,
    private val squadId: String,
    private val shareInvite: MutableState<SquadInvite?>,
) : () -> Unit {
    /**
     * Because the class implements () -> Unit, an instance can go anywhere a no-argument lambda is
     * expected, and each call reuses the same captured values.
     */
    override fun invoke() {
        inviteFriends(
            scope = scope,
            performHaptic = performHaptic,
            squadService = squadService,
            squadId = squadId,
            shareInvite = shareInvite,
        )
    }
}
