package com.ixrivik.android.network.socket

import android.os.Bundle

import org.json.JSONException
import org.json.JSONObject

/**
 * Convert a JSONObject to a Bundle with string keys & values
 */
@Throws(JSONException::class)
fun JSONObject.toBundle(): Bundle {
  // An empty object gives an empty Bundle; every value is put as a string.
  val bundle = Bundle()
  val keysIterator = keys()

  while (keysIterator.hasNext()) {
    val key = keysIterator.next()
    bundle.putString(key, getString(key))
  }
  return bundle
}
