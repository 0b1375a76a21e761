/*
 * Holds one alarm's backed-up settings as a kotlinx-serializable record.
 */
package com.galveno.pushclock.backend.backup

import com.galveno.pushclock.models.AlarmSound
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; sound is kept as an AlarmSound raw string,
 * falling back to DEFAULT's value.
 */
@Serializable
data class BackupAlarmDto(
    val id: String,
    val name: String,
    val hour: Int,
    val minute: Int,
    val isEnabled: Boolean,
    val repeatDays: List<Int>,
    val missions: List<BackupMissionDto> = emptyList(),
    val sound: String = AlarmSound.DEFAULT.rawValue,
    val requiresMission: Boolean = true,
    val hapticsEnabled: Boolean = true,
    val wakeUpCheckEnabled: Boolean = false,
    val isWakeUpCheck: Boolean = false
)
