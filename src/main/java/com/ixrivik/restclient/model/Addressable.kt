/*
 * Base for addressable model objects, adding a derived lookup of the organisation a person
 * currently works for.
 */
package com.ixrivik.restclient.model

import com.ixrivik.android.enums.AddressableType

abstract class Addressable(oid: String?, addressableType: AddressableType?, commonName: String?) : AddressableReference(oid, addressableType, commonName) {

    val employeeName: String?
        get() {
            val person = this as? Person
            if (person != null) {
                for (employment in person.getEmployments()) {
                    // The first employment that has no end date, or has not yet ended, wins; a
                    // non-person, or one whose employments have all ended, gives null.
                    if (employment.endDate == null || !employment.hasEmploymentEnded()) {
                        return employment.getOrganisationName()
                    }
                }
            }
            return null
        }
}
