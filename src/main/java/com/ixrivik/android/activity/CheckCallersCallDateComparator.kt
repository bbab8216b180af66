/*
 * Orders Call items by callDate, latest first; any non-Call element makes the cast throw.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.model.Call

import java.util.Comparator

class CheckCallersCallDateComparator<T> : Comparator<T> {
    /**
     * Swapping o and o1 reverses natural order: callDate 3 versus 7 yields compareValues(7, 3) >
     * 0, so 7 comes first.
     */
    override fun compare( o : T, o1 : T ) : Int =
        compareValues( (o1 as Call).callDate, (o as Call).callDate)
}
