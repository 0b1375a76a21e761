package com.galveno.pushclock.ui.mission

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.video.MissionShareClip
import com.galveno.pushclock.video.MissionShareData
import java.io.File

/** Exports the clip, clears the exporting flag and shares the file when there is one. */
suspend fun shareExportedClip(
    context: Context,
    clip: MissionShareClip,
    data: MissionShareData,
    sound: AlarmSound?,
    exported: MutableState<File?>,
    isExporting: MutableState<Boolean>,
) {
    // Yields null when no exported file is available; in that case nothing is shared below.
    val file = ensureExported(context, clip, data, sound, exported)
    // Cleared before sharing and also when no file came back, so the exporting state always ends
    // here.
    isExporting.value = false
    file?.let { shareVideo(context, it) }
}
