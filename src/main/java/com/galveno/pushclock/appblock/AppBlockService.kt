package com.galveno.pushclock.appblock

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Accessibility service that sends the user to the home screen whenever a
 * blocked package comes to the foreground during the block window, and shows
 * a debounced toast explaining why. The block settings are mirrored from
 * [AppBlockStore] into volatile fields while the service is connected.
 */
class AppBlockService : AccessibilityService() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. No dispatcher is given, so
     * coroutines run on Dispatchers.Default.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var blocked: Set<String> = emptySet()
    @Volatile private var enabled: Boolean = false
    @Volatile private var startHour: Int = 23
    @Volatile private var startMinute: Int = 0
    @Volatile private var lastDismissalAt: Long = 0L

    // Debounce so a burst of window-state events doesn't spam the toast.
    private var lastToastAt: Long = 0L

    override fun onServiceConnected() {
        super.onServiceConnected()
        val store = (application as PushClockApplication).container.appBlockStore
        scope.launch {
            // combine emits only after all five flows have produced a value, so the defaults stay
            // in force until then.
            combine(
                store.blockedPackages,
                store.blockingEnabled,
                store.blockStartHour,
                store.blockStartMinute,
                store.lastDismissalAt,
            ) { pkgs, en, sh, sm, ldAt ->
                // Bundle the five upstream values into one holder.
                Snapshot(pkgs, en, sh, sm, ldAt)
            }.collect { snap ->
                blocked = snap.blocked
                enabled = snap.enabled
                startHour = snap.startHour
                startMinute = snap.startMinute
                lastDismissalAt = snap.lastDismissalAt
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (!enabled) return
        // Only window-state changes mark a new foreground window. Other event types are ignored.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        if (pkg == packageName) return          // don't trip on our own UI
        if (pkg !in blocked) return

        val now = System.currentTimeMillis()
        // One timestamp serves both the block-window check and the toast debounce below.
        if (!AppBlockStore.isCurrentlyBlocking(now, enabled, startHour, startMinute, lastDismissalAt)) return

        // Send HOME so the blocked app is backgrounded, then warn the user
        // with a debounced toast.
        performGlobalAction(GLOBAL_ACTION_HOME)
        // At most one toast every 3 seconds, e.g. events at 0 s and 2 s give one toast.
        if (now - lastToastAt > 3_000L) {
            lastToastAt = now
            // Toasts must be shown from the main looper, hence the post.
            mainHandler.post {
                Toast.makeText(
                    this,
                    tr(this, "Locked until you finish your alarm"),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        // Stops the collector, so the mirrored fields freeze at their last values.
        scope.cancel()
        return super.onUnbind(intent)
    }

    private data class Snapshot(
        val blocked: Set<String>,
        val enabled: Boolean,
        val startHour: Int,
        val startMinute: Int,
        val lastDismissalAt: Long,
    )
}
