package com.galveno.pushclock.camera

// PushUpPhase — which phase of the rep the body is currently in.
enum class PushUpPhase { IDLE, DOWN, UP }
