/*
 * Clears the mission permission guard's claims through the container, then shows a short toast
 * confirming it, all within one suspending invoke.
 */
package com.galveno.pushclock.ui.dev

import android.content.Context
import android.widget.Toast
import com.galveno.pushclock.di.AppContainer

internal class ClearClaimsAction(
    private val container: AppContainer,
    private val context: Context,
) {
    suspend operator fun invoke() {
        container.missionPermissionGuard.clearClaimsForTesting()
        Toast.makeText(context, "Claims cleared", Toast.LENGTH_SHORT).show()
    }
}
