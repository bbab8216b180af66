/*
 * IxrivikObjectReference turns several REST model types into one reference made of an object type,
 * a label and an oid. Only the two addressable constructors keep the source object in
 * addressableReference; the others leave it null. The isNewObject and isEmptyResultObject flags
 * compare the oid with the names of the SpecialOidValue entries.
 */
package com.ixrivik.android.model

import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AddressableSearchReference
import com.ixrivik.restclient.model.Employee
import com.ixrivik.restclient.model.Wallboard
import com.ixrivik.restclient.model.XCCPhoneLine
import com.ixrivik.restclient.model.IxrivikObjectType

open class IxrivikObjectReference {
    /**
     * Has a private setter, so it is fixed at construction. It stays null for phone line,
     * wallboard and employee references.
     */
    var addressableReference: AddressableReference? = null
        private set

    val ixrivikObjectType: IxrivikObjectType

    val label: String

    val oid: String

    /**
     * True when the oid is the literal name of the ADD special value, a placeholder entry and not
     * a real server object.
     */
    val isNewObject: Boolean
        get() = SpecialIxrivikSearchReference.SpecialOidValue.ADD.name == oid

    val isEmptyResultObject: Boolean
        get() = SpecialIxrivikSearchReference.SpecialOidValue.NO_RESULTS.name == oid

    constructor(addressableReference: AddressableReference) {
        this.addressableReference = addressableReference
        ixrivikObjectType = addressableReference.getObjectType()
        label = addressableReference.getCommonName()
        oid = addressableReference.getOid()
    }

    constructor(addressableSearchReference: AddressableSearchReference) {
        // This assignment compiles because AddressableSearchReference is an AddressableReference.
        addressableReference = addressableSearchReference
        ixrivikObjectType = addressableSearchReference.getObjectType()
        label = addressableSearchReference.getCommonName()
        oid = addressableSearchReference.getOid()
    }

    constructor(xccPhoneLine: XCCPhoneLine) {
        ixrivikObjectType = xccPhoneLine.getObjectType()
        label = xccPhoneLine.getCommonName()
        oid = xccPhoneLine.getOid()
    }

    /**
     * The type is fixed to XCCWallboardEntry, and the wallboard's name and id stand in for label
     * and oid.
     */
    constructor(wallboard: Wallboard) {
        ixrivikObjectType = IxrivikObjectType.XCCWallboardEntry
        label = wallboard.getName()
        oid = wallboard.getId()
    }

    /**
     * The type is fixed to Employee instead of being read from the source object.
     */
    constructor(employee: Employee) {
        ixrivikObjectType = IxrivikObjectType.Employee
        label = employee.getCommonName()
        oid = employee.getOid()
    }
}
