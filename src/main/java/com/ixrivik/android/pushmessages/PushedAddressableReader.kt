/*
 * Decodes JSON-encoded addressables stored under string keys of push bundles. The public getters
 * differ only in the bundle type or key they read. All of them go through
 * getPushedAddressableOrDefault, so an absent key yields an incomplete addressable instead of
 * being parsed.
 */
package com.ixrivik.android.pushmessages

import android.os.Bundle
import android.os.PersistableBundle
import com.ixrivik.android.model.PushedAddressable
import com.ixrivik.restclient.json.GsonIxrivik

class PushedAddressableReader {
    fun getPushedAddressable(bundle: Bundle): PushedAddressable {
        return getPushedAddressableOrDefault(bundle.getString("addressable", null))
    }

    fun getPushedCallee(bundle: Bundle): PushedAddressable {
        return getPushedAddressableOrDefault(bundle.getString("callee", null))
    }

    fun getPushedAddressable(bundle: PersistableBundle,id:String): PushedAddressable {
        return getPushedAddressableOrDefault(bundle.getString(id, null))
    }

    fun getChatSender(bundle: Bundle) : PushedAddressable {
        return getPushedAddressableOrDefault(bundle.getString("creator", null))
    }

    /**
     * A null string, which getString returns for a missing key, gives
     * createIncompleteAddressable(). Any other string is parsed as JSON by GsonIxrivik.
     */
    private fun getPushedAddressableOrDefault(addressableJson: String?) : PushedAddressable {
        return if (addressableJson != null) {
            GsonIxrivik.fromJson(addressableJson, PushedAddressable::class.java)
        } else {
            PushedAddressable.createIncompleteAddressable()
        }
    }
}
