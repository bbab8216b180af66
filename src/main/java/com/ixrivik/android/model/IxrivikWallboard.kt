package com.ixrivik.android.model

import com.ixrivik.restclient.model.XCCPhoneLine

class IxrivikWallboard(private val xccPhoneLine: XCCPhoneLine) {
    /**
     * View state only; starts collapsed and is not tied to the phone line.
     */
    var isExpanded = false
    fun getName(): String {
        return xccPhoneLine.getCommonName()
    }

    fun getId(): String {
        return xccPhoneLine.getOid()
    }
}
