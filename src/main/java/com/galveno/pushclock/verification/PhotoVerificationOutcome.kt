package com.galveno.pushclock.verification

/** Result of one photo or drawing verification. */
sealed class PhotoVerificationOutcome {
    data class Passed(val reason: String = "") : PhotoVerificationOutcome()
    data class Failed(val reason: String) : PhotoVerificationOutcome()
    /** The check could not be made, e.g. the verify call failed. */
    data class Error(val message: String) : PhotoVerificationOutcome()
}
