/*
 * Sorts map entries by the declaration order of their AlarmCapability keys. T must be a Map.Entry
 * with such a key, or the cast fails when compare runs.
 */
package com.galveno.pushclock.ui.screens.settings

import com.galveno.pushclock.permissions.AlarmCapability

@Suppress("UNCHECKED_CAST")
private class AlarmCapabilityComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =
        compareValues(
            a.key.ordinal,
            b.key.ordinal,
        )

    private val T.key: AlarmCapability
        get() = (this as Map.Entry<AlarmCapability, *>).key
}
