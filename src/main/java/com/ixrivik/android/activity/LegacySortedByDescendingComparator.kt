/*
 * Comparator that puts Call objects with later callDate first; it casts each element to Call,
 * which throws otherwise.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.model.Call

import java.util.Comparator

class LegacySortedByDescendingComparator<T> : Comparator<T> {
    override fun compare( o : T, o1 : T ) : Int {
        // With dates 4 and 6 this returns compareValues(6, 4) > 0, so 6 precedes 4; null dates
        // sort last.
        return compareValues((o1 as Call).callDate, (o as Call).callDate)
    }
}
