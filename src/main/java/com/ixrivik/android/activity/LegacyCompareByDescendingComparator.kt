/*
 * Sorts Call objects by callDate in descending order; elements that are not Call throw on the
 * cast.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.model.Call

import java.util.Comparator

class LegacyCompareByDescendingComparator<T>: Comparator<T> {
    /**
     * Reversed arguments: dates 2 and 8 give compareValues(8, 2) > 0, placing 8 first; null dates
     * sort last.
     */
    override fun compare( o : T, o1 : T ) : Int =
        compareValues( (o1 as Call).callDate, (o as Call).callDate)
}
