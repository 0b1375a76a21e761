package com.galveno.pushclock.ui.mission

/** Presentation phase of the voice mission screen. */
private enum class VoicePhase {
    /**
     * Private to this file, so only VoicePhase.kt can refer to it.
     */
    RequestingPermission,
    MicDenied,
    SpeechUnavailable,
    Ready,
    Listening,
    RoundPassed
}
