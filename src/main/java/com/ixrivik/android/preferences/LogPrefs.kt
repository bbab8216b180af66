/*
 * Decides whether to log; shouldLog returns false in every case.
 */
package com.ixrivik.android.preferences

object LogPrefs {
  fun shouldLog(): Boolean {
    return false
  }
}
