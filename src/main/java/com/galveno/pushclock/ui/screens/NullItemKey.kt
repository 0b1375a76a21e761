package com.galveno.pushclock.ui.screens

/** Maps every item to null. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returning Nothing? admits only null, so this fits wherever a nullable key function is
     * expected.
     */
    override fun invoke(item: Any?): Nothing? = null
}
