/*
 * Holds one mission's settings as a kotlinx-serializable record, where only id and dismissMethodId
 * are required.
 */
package com.galveno.pushclock.backend.backup

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from decoded input and then read as null.
 */
@Serializable
data class BackupMissionDto(
    val id: String,
    val dismissMethodId: String,
    val repGoal: Int? = null,
    val selectedObjectIds: List<String>? = null,
    val quizLanguage: String? = null,
    val mathDifficulty: String? = null,
    val customPhotoPrompt: String? = null,
    val randomPoolIds: List<String>? = null,
)
