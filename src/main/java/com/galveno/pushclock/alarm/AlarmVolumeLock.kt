package com.galveno.pushclock.alarm

/**
 * Keeps the ALARM stream at or above the policy floor for the whole ringing episode.
 *
 * All platform interaction is delegated to [SystemVolumeControlling], so the policy
 * can be tested on the plain JVM with an injected clock.
 */
class AlarmVolumeLock(
    private val control: SystemVolumeControlling,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit = {},
) {

    /**
     * Whether the alarm loop is actually playing; the lock only enforces while it is.
     * `AlarmService` wires this to its own player state. Defaults to `true`.
     */
    var isLoopPlaying: () -> Boolean = { true }

    /** Whether enforcement is currently active. */
    var isEngaged: Boolean = false
        private set

    /** The ALARM level captured at the first engage of the episode, restored on disengage. */
    private var preEpisodeVolume: Int? = null

    /** Timestamps of recent corrections for the loop guard (pruned on access). */
    private var correctionTimesMs = ArrayDeque<Long>()

    val floorIndex: Int
        get() = VolumeFloorPolicy.floorIndex(control.getMaxAlarmVolume())

    /**
     * Arm enforcement for the ringing episode. No-op while an external route is active.
     * Idempotent: a second call while engaged does nothing.
     */
    fun engage() {
        // With an external route active, nothing is captured or armed. The pre-episode level stays
        // unset until an engage succeeds.
        if (isEngaged || control.isOnExternalRoute()) return
        // Capture the pre-episode level ONCE, from the first engage of the episode.
        if (preEpisodeVolume == null) preEpisodeVolume = control.getAlarmVolume()
        // Each engage starts with a fresh correction budget.
        correctionTimesMs.clear()
        isEngaged = true
        control.begin(::handleVolumeChange, ::handleRouteChange)
        // Move the stream to the level the policy requires on engaging.
        val lockedFloor = VolumeFloorPolicy.engageLevel(control.getAlarmVolume(), floorIndex)
        if (lockedFloor != control.getAlarmVolume()) control.setAlarmVolume(lockedFloor)
    }

    /**
     * Release enforcement and restore the pre-episode level, but keep the episode so a
     * later [engage] reuses the same pre-episode level.
     */
    fun disengage() {
        if (!isEngaged) return
        isEngaged = false
        control.end()
        // Restore the pre-episode level unless an external route is active.
        val pre = preEpisodeVolume
        // Skips the write when the stream is already at the pre-episode level.
        if (pre != null && !control.isOnExternalRoute() && pre != control.getAlarmVolume()) {
            control.setAlarmVolume(pre)
        }
    }

    /**
     * The alarm was dismissed or cancelled: release enforcement AND forget the
     * episode so the next engage recaptures the then-current volume.
     */
    fun endEpisode() {
        disengage()
        preEpisodeVolume = null
    }

    // MARK: - Callback-driven reactions

    /**
     * Called on an ALARM-volume change. Disengages when the loop is not playing or an
     * external route is active; otherwise applies the floor correction, giving up once
     * too many corrections happened within a short window.
     */
    fun handleVolumeChange(level: Int) {
        if (!isEngaged) return
        // The loop was paused or stopped, so the lock releases and restores the pre-episode level.
        if (!isLoopPlaying()) {
            disengage()
            return
        }
        if (control.isOnExternalRoute()) {
            disengageWithoutRestore()
            return
        }
        // A null correction means the level already satisfies the floor, and then no budget is
        // spent.
        val corrected = VolumeFloorPolicy.correction(level, floorIndex) ?: return
        if (!consumeCorrectionBudget()) {
            log("volume lock giving up: >$MAX_CORRECTIONS corrections in ${CORRECTION_WINDOW_MS}ms")
            disengage()
            return
        }
        control.setAlarmVolume(corrected)
    }

    private fun handleRouteChange() {
        if (!isEngaged) return
        if (control.isOnExternalRoute()) disengageWithoutRestore() else disengage()
    }

    /**
     * Disengage WITHOUT restoring the pre-episode level — for an external route, where
     * the ALARM stream must not be forced back. Keeps the pre-episode level for when
     * engagement next happens.
     */
    private fun disengageWithoutRestore() {
        if (!isEngaged) return
        isEngaged = false
        control.end()
    }

    /**
     * Records one correction and returns false once [MAX_CORRECTIONS] occurred within
     * [CORRECTION_WINDOW_MS].
     */
    private fun consumeCorrectionBudget(): Boolean {
        val now = nowMs()
        // Drops entries older than 5,000 ms. An entry exactly 5,000 ms old still counts. With 20
        // corrections inside the window, the 21st returns false.
        while (correctionTimesMs.isNotEmpty() &&
            now - correctionTimesMs.first() > CORRECTION_WINDOW_MS
        ) {
            correctionTimesMs.removeFirst()
        }
        if (correctionTimesMs.size >= MAX_CORRECTIONS) return false
        correctionTimesMs.addLast(now)
        return true
    }

    private companion object {
        const val CORRECTION_WINDOW_MS = 5_000L
        const val MAX_CORRECTIONS = 20
    }
}
