package com.galveno.pushclock.ui.mission

/** Presentation phase of the voice mission screen. */
internal enum class VoicePhase {
    RequestingPermission,
    MicDenied,
    SpeechUnavailable,
    Ready,
    Listening,
    RoundPassed
}
