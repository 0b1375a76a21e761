/*
 * Lists the failure cases that squad operations report, each with a fixed user-facing message. The
 * companion maps any thrown error to one of these cases by searching its text for known lowercase
 * error codes.
 */
package com.galveno.pushclock.squads

enum class SquadServiceError {
    INVALID_CODE,
    INVITE_EXPIRED,
    INVITE_EXHAUSTED,
    SQUAD_FULL,
    TOO_MANY_SQUADS,
    NOT_AUTHENTICATED,
    OTHER;

    /** User-facing message. */
    val message: String
        get() = when (this) {
            INVALID_CODE -> "That code doesn't match any squad. Check it and try again."
            INVITE_EXPIRED -> "That invite has expired. Ask your friend for a fresh one."
            INVITE_EXHAUSTED -> "That invite has been used up. Ask your friend for a fresh one."
            SQUAD_FULL -> "This squad is full. Squads cap at 8 members."
            TOO_MANY_SQUADS -> "You're already in 3 squads, which is the limit. Leave one to join another."
            NOT_AUTHENTICATED -> "Sign in to use squads."
            OTHER -> "Something went wrong. Try again in a moment."
        }

    companion object {
        /**
         * Map any throwable from a squad RPC/call into a stable error case by
         * looking for a known error code in its text.
         */
        fun from(error: Throwable): SquadServiceError {
            // A null message becomes empty. Throwable's default toString already includes the
            // message after the class name, so a code in either part is found.
            val body = error.toString() + error.message.orEmpty()
            // Checks run top to bottom and the first match wins, so text containing both
            // invite_expired and squad_full gives INVITE_EXPIRED. Matching is case-sensitive, and
            // unrecognized text becomes OTHER.
            return when {
                "invalid_code" in body -> INVALID_CODE
                "invite_expired" in body -> INVITE_EXPIRED
                "invite_exhausted" in body -> INVITE_EXHAUSTED
                "squad_full" in body -> SQUAD_FULL
                "too_many_squads" in body -> TOO_MANY_SQUADS
                "not_authenticated" in body -> NOT_AUTHENTICATED
                else -> OTHER
            }
        }
    }
}
