/*
 * An exception that carries a squad error case and uses its user-facing text as the message.
 */
package com.galveno.pushclock.squads

class SquadServiceException(
    val error: SquadServiceError,
    cause: Throwable? = null,
) : Exception(error.message, cause)
