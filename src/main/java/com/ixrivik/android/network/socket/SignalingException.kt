package com.ixrivik.android.network.socket

/**
 * Exception for failed signaling requests, such as server errors or timeouts
 */
class SignalingException(val errorCode: Int, errorReason: String) : Exception(errorReason) {
  /**
   * Timeouts use errorCode -1; server errors carry the id from Error.
   */
  override fun toString(): String {
    return "$message ($errorCode)"
  }
}
