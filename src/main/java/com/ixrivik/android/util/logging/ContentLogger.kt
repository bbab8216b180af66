/*
 * Both methods write through the app's Log at debug level under the given tag: a cursor as a
 * single entry, a bundle as one entry for each key.
 */
package com.ixrivik.android.util.logging

import android.database.Cursor
import android.database.DatabaseUtils
import android.os.Bundle

/**
 * Dumps a cursor's rows or a bundle's entries to the log, for debugging.
 */
object ContentLogger {

    /**
     * The cursor is left open and at the position it had.
     */
    fun logCursor(tag: String, cursor: Cursor?) {
        Log.d(tag, DatabaseUtils.dumpCursorToString(cursor))
    }

    fun logBundle(tag: String, bundle: Bundle) {
        for (key in bundle.keySet()) {
            // bundle.get returns a value of any type, which is shown by its string form.
            Log.d(tag, "$key = ${bundle.get(key)}")
        }
    }
}
