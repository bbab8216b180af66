/*
 * Wraps each model object shown on the contact overview in a card, so one adapter can take a mixed
 * list of cards and choose a layout by switching on the type. Each subclass passes its own fixed
 * TelecomInfoType to the base constructor and holds the object it displays. The last three
 * subclasses hold only the addressable whose related list their row opens.
 */
package com.ixrivik.android.model

import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Employee
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.UnknownAddressable
import com.ixrivik.restclient.model.X1Object

/**
 * One card of the contact overview page. The [type] decides the layout and view holder of the
 * card (by its ordinal).
 */
abstract class TelecomInfo(val type: TelecomInfoType) {

    /**
     * The declaration order matters. The ordinal picks the view type, so reordering or inserting
     * constants changes which layout each card gets.
     */
    enum class TelecomInfoType {
        organisation,
        unknownAddressable,
        x1Object,
        employee,
        privatePerson,
        colleagues,
        companyEmployees,
        hadContact
    }
}

class TelecomInfoOrganisation(val organisation: Organisation) : TelecomInfo(TelecomInfoType.organisation)

class TelecomInfoUnknownAddressable(val unknownAddressable: UnknownAddressable) : TelecomInfo(TelecomInfoType.unknownAddressable)

class TelecomInfoX1Object(val x1Object: X1Object) : TelecomInfo(TelecomInfoType.x1Object)

class TelecomInfoEmployee(private val employee: Employee) : TelecomInfo(TelecomInfoType.employee) {
    fun getEmployee(): Employee = employee
}

class TelecomInfoPrivatePerson(val person: Person) : TelecomInfo(TelecomInfoType.privatePerson)

/** Row that opens the colleagues of [addressable]. */
class TelecomInfoColleagues(val addressable: Addressable) : TelecomInfo(TelecomInfoType.colleagues)

/** Row that opens the employees of the organisation [addressable]. */
class TelecomInfoCompanyEmployees(val addressable: Organisation) : TelecomInfo(TelecomInfoType.companyEmployees)

/** Row that opens the addressables [addressable] had contact with. */
class TelecomInfoHadContact(val addressable: Addressable) : TelecomInfo(TelecomInfoType.hadContact)
