/*
 * Private function object that ignores its single argument and returns null.
 */
package com.galveno.pushclock.ui.mission

private object VoiceQuizMissionNullFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
