/*
 * Private function object taking a list and an int, always returning null.
 */
package com.galveno.pushclock.ui.mission

private object VoiceQuizMissionUnusedFunction : (List<*>, Int) -> Nothing? {
    override fun invoke(p1: List<*>, p2: Int): Nothing? = null
}
