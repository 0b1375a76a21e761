package com.galveno.pushclock.ui.mission

import com.galveno.pushclock.video.MissionShareClip

/** The clip's pixel size as read from its video file. */
suspend fun measureClipSize(clip: MissionShareClip): Pair<Int, Int>? =
    videoPixelSize(clip.file)
