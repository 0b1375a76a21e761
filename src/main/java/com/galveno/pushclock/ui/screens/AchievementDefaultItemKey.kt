/*
 * A function object that ignores its item and always returns null.
 */
package com.galveno.pushclock.ui.screens

private object AchievementDefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
