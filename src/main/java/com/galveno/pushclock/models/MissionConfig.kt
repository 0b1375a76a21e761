/*
 * Holds one mission's serializable settings, with a fresh random id per instance; optional fields
 * stay null unless set.
 */
package com.galveno.pushclock.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class MissionConfig(
    val id: String = UUID.randomUUID().toString(),
    val dismissMethodId: String = "pushups",
    val repGoal: Int? = null,
    val selectedObjectIds: List<String>? = null,
    val quizLanguage: String? = null,
    val mathDifficulty: String? = null,
    val customPhotoPrompt: String? = null,
    val randomPoolIds: List<String>? = null,
) {
    /**
     * Has no backing field, so it isn't serialized and is looked up from dismissMethodId on each
     * read.
     */
    val method: DismissMethod
        get() = DismissMethods.byId(dismissMethodId)
}
