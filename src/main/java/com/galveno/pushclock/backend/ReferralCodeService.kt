package com.galveno.pushclock.backend

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Redeems an onboarding referral code through the backend's `redeem_referral_code` RPC. */
object ReferralCodeService {
    @Serializable
    data class RedeemResult(
        val found: Boolean = false,
        @SerialName("free_access") val freeAccess: Boolean = false,
    )

    @Serializable
    private data class RedeemParams(val p_code: String, val p_distinct_id: String)

    /** Throws when the backend is unavailable or the call fails. */
    suspend fun redeem(code: String, distinctId: String): RedeemResult {
        val client = SupabaseProvider.client ?: error("Backend unavailable")
        return client.postgrest.rpc(
            "redeem_referral_code",
            RedeemParams(p_code = code, p_distinct_id = distinctId),
        ).decodeAs<RedeemResult>()
    }
}
