/*
 * Two item kinds, an organization name or a phone number; being sealed, a `when` over them can
 * cover both exhaustively.
 */
package com.ixrivik.android.recycler.item

import com.ixrivik.android.model.PhoneNumber

sealed class DialPhoneItem {
    data class OrganizationItem(val organizationName: String) : DialPhoneItem()
    data class PhoneNumberItem(val phoneNumber: PhoneNumber) : DialPhoneItem()
}
