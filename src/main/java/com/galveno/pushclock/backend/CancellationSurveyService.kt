package com.galveno.pushclock.backend

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.Serializable

/** Sends the cancel-subscription survey through the backend's `submit_cancellation_survey` RPC. */
object CancellationSurveyService {
    @Serializable
    private data class SurveyParams(val p_reason: String, val p_feedback: String)

    /** Throws when the backend is unavailable or the call fails. */
    suspend fun submit(reason: String, feedback: String) {
        val client = SupabaseProvider.client ?: error("Backend unavailable")
        client.postgrest.rpc(
            "submit_cancellation_survey",
            SurveyParams(p_reason = reason, p_feedback = feedback),
        )
    }
}
