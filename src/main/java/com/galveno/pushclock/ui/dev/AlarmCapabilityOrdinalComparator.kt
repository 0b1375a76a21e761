package com.galveno.pushclock.ui.dev

import com.galveno.pushclock.permissions.AlarmCapability

/** Orders capability map entries by the ordinal of their [AlarmCapability] key. */
class AlarmCapabilityOrdinalComparator<T> : Comparator<Map.Entry<AlarmCapability, T>> {
    /**
     * Sorting follows enum declaration order, so reordering AlarmCapability constants changes the
     * result.
     */
    override fun compare(
        a: Map.Entry<AlarmCapability, T>,
        b: Map.Entry<AlarmCapability, T>,
    ): Int = compareValues(a.key.ordinal, b.key.ordinal)
}
