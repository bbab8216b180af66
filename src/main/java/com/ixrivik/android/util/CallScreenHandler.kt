/*
 * Keeps caller ID details for calls in a map keyed by a call id string, so call screens can store
 * and read one field at a time through the TypeValue selector. An entry is created on its first
 * write and can be dropped alone or with all the others. The two setCorrectIDForHashmaps overloads
 * move an entry to a new key. One moves the key "0" to the current call's connect time. The other
 * moves between two given ids and also renames the matching SIP session.
 */
package com.ixrivik.android.util

import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.model.Call
import com.ixrivik.android.model.CallScreenCallerIDData
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.restclient.model.Addressable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CallScreenHandler: KoinComponent {

    /**
     * Selects which CallScreenCallerIDData field addCallerIDData and getCallerIDValue read or
     * write; each constant maps to the same field in both methods.
     */
    enum class TypeValue {
        NAME,
        LANDLINE,
        NUMBER,
        ADDRESSABLE,
        INCOMING
    }

    var callAddressable: Addressable? = null

    var callersList: List<Call>?= null

    val callManager: CallManager by inject()

    var callerIDS: HashMap<String, CallScreenCallerIDData> = HashMap()

    /**
     * The value must fit the field: String for NAME, LANDLINE and NUMBER, Addressable for
     * ADDRESSABLE, Boolean for INCOMING; otherwise the cast throws ClassCastException. The entry's
     * other fields are kept.
     */
    fun addCallerIDData(id: String, type: TypeValue, value: Any) {
        if (!callerIDS.containsKey(id)) {
            callerIDS[id] = CallScreenCallerIDData()
        }
        val callerData = callerIDS.getValue(id)
        when (type) {
            TypeValue.NAME -> callerData.commonName = value as String
            TypeValue.LANDLINE -> callerData.landline = value as String
            TypeValue.NUMBER -> callerData.number = value as String
            TypeValue.ADDRESSABLE -> callerData.addressable = value as Addressable
            TypeValue.INCOMING -> callerData.isIncoming = value as Boolean

        }
    }

    /**
     * Returns null when the id has no entry; otherwise it returns whatever the selected field
     * holds.
     */
    fun getCallerIDValue(id: String, type: TypeValue): Any? {
        if (callerIDS.containsKey(id)) {
            val callerData = callerIDS.getValue(id)
            return when (type) {
                TypeValue.NAME -> callerData.commonName
                TypeValue.LANDLINE -> callerData.landline
                TypeValue.NUMBER -> callerData.number
                TypeValue.ADDRESSABLE -> callerData.addressable
                TypeValue.INCOMING -> callerData.isIncoming
            }
        } else {
            return null
        }
    }

    fun clearCallerIDData(id: String) {
        if (callerIDS.containsKey(id)) {
            callerIDS.remove(id)
        }
    }

    fun removeHashmapData() {
        callerIDS.clear()
    }

    fun setCorrectIDForHashmaps() {
        if (callerIDS.containsKey("0") && callManager.currentCall != null) {
            val currentCall = callManager.currentCall
            val details = currentCall!!.details
            // Any entry already under the connect-time key is replaced: with connectTimeMillis
            // 1234, the data under "0" ends up under "1234".
            callerIDS[details!!.connectTimeMillis.toString()] = callerIDS.getValue("0")
            callerIDS.remove("0")
        }
    }

    fun setCorrectIDForHashmaps(oldID: String, newID: String) {
        val sessionById = SIPManager.instance?.getSessionByCallId(oldID)
        // keep the SIP session in sync with the new call id
        sessionById?.callId = newID

        // The SIP session is renamed even when the map has no entry for oldID, and an existing
        // entry under newID is overwritten.
        if (callerIDS.containsKey(oldID)) {
            callerIDS[newID] = callerIDS.getValue(oldID)
            callerIDS.remove(oldID)
        }
    }

}
