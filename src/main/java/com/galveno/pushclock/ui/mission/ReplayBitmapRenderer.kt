package com.galveno.pushclock.ui.mission

import android.graphics.Bitmap
import com.galveno.pushclock.video.MissionOverlayRenderer
import com.galveno.pushclock.video.MissionShareData

/** Renders the share overlay bitmap at the video's pixel size. */
suspend fun renderReplayBitmap(shareData: MissionShareData, size: Pair<Int, Int>): Bitmap =
    MissionOverlayRenderer.render(shareData, size.first, size.second)
