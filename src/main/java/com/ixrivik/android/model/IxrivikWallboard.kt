/*
 * IxrivikWallboard wraps an XCCPhoneLine, reads its name and id live, and adds a mutable expanded
 * flag.
 */
package com.ixrivik.android.model

import com.ixrivik.restclient.model.XCCPhoneLine

class IxrivikWallboard(private val xccPhoneLine: XCCPhoneLine) {
    var isExpanded = false
    val name: String
        get() = xccPhoneLine.getCommonName()

    fun getId(): String {
        return xccPhoneLine.getOid()
    }
}
