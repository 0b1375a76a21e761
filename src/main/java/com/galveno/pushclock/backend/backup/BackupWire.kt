package com.galveno.pushclock.backend.backup

import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.MissionConfig
import kotlinx.serialization.json.Json

/** Mappers between the on-device models and the backup wire DTOs. */

/**
 * The backup's JSON: unknown keys (written by other clients) are ignored on decode, and defaults are
 * encoded, so every field the app owns is present in a push and replaces the remote pass-through
 * value in the overlay.
 */
object BackupWire {
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}

fun Alarm.toWireDto(): BackupAlarmDto {
    // The alarm is normalized before mapping, and toAlarm normalizes again after restore, so both
    // directions work on the same form.
    val alarm = this.normalized()
    // isWakeUpCheck is always false for alarms sent from here, because toAlarm drops any row where
    // it is true.
    return BackupAlarmDto(
        id = alarm.id.lowercase(),
        name = alarm.name,
        hour = alarm.hour,
        minute = alarm.minute,
        isEnabled = alarm.isEnabled,
        repeatDays = WeekdayWire.toWire(alarm.repeatDays),
        missions = alarm.missions.map { it.toWireDto() },
        sound = SoundWire.toWire(alarm.sound.rawValue),
        requiresMission = alarm.requiresMission,
        hapticsEnabled = alarm.hapticsEnabled,
        wakeUpCheckEnabled = alarm.wakeUpCheckEnabled,
        isWakeUpCheck = false
    )
}

/**
 * Mission ids are lowercased on send and on restore, so ids that differ only in case map to one
 * value.
 */
fun MissionConfig.toWireDto(): BackupMissionDto =
    BackupMissionDto(
        id = id.lowercase(),
        dismissMethodId = dismissMethodId,
        repGoal = repGoal,
        selectedObjectIds = selectedObjectIds,
        quizLanguage = quizLanguage,
        mathDifficulty = mathDifficulty,
        customPhotoPrompt = customPhotoPrompt,
        randomPoolIds = randomPoolIds
    )

/**
 * Restore mapping (backend -> on-device). Wake-up checks are not
 * restored: an `isWakeUpCheck` row is dropped here (=> null).
 */
fun BackupAlarmDto.toAlarm(): Alarm? {
    // Callers must filter out the null result, since a wake-up check row has no on-device alarm.
    if (isWakeUpCheck) return null
    return Alarm(
        id = id.lowercase(),
        name = name,
        hour = hour,
        minute = minute,
        isEnabled = isEnabled,
        repeatDays = WeekdayWire.fromWire(repeatDays),
        missions = missions.map { it.toMissionConfig() },
        sound = AlarmSound(SoundWire.fromWire(sound)),
        hapticsEnabled = hapticsEnabled,
        requiresMission = requiresMission,
        wakeUpCheckEnabled = wakeUpCheckEnabled
    ).normalized()
}

fun BackupMissionDto.toMissionConfig(): MissionConfig =
    MissionConfig(
        id = id.lowercase(),
        dismissMethodId = dismissMethodId,
        repGoal = repGoal,
        selectedObjectIds = selectedObjectIds,
        quizLanguage = quizLanguage,
        mathDifficulty = mathDifficulty,
        customPhotoPrompt = customPhotoPrompt,
        randomPoolIds = randomPoolIds
    )
