/*
 * Mutable holder for caller ID details shown on the call screen, with every field null until set
 * and all of them printed by toString.
 */
package com.ixrivik.android.model

import com.ixrivik.restclient.model.Addressable

class CallScreenCallerIDData {

    public var commonName: String? = null
    public var landline: String? = null
    public var number: String? = null
    public var addressable: Addressable? = null
    public var isIncoming: Boolean? = null

    override fun toString(): String {
        return "CallScreenCallerIDData(commonName=$commonName, landline=$landline, number=$number, addressable=$addressable, isIncoming=$isIncoming)"
    }


}
