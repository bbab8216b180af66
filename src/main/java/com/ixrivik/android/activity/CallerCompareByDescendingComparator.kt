/*
 * Orders Caller items by callDate, newest first; every element must be a Caller or the cast
 * throws.
 */
package com.ixrivik.android.activity

import com.ixrivik.restclient.model.Caller

import java.util.Comparator

class CallerCompareByDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped to reverse order: dates 5 and 9 give compareValues(9, 5) > 0, so 9
     * sorts first, and null dates sort last.
     */
    override fun compare( o : T, o1 : T ) : Int =
        compareValues( (o1 as Caller).callDate, (o as Caller).callDate)
}
