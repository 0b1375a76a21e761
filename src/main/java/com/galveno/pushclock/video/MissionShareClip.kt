/*
 * Exercise result and recorded file bundled for sharing a mission clip.
 */
package com.galveno.pushclock.video

import java.io.File

data class MissionShareClip(
    val file: File,
    val exerciseName: String,
    val count: Int,
    val unit: String,
    val elapsedMs: Long,
)
