/*
 * Lists the company name, address, phone and email element kinds.
 */
package com.ixrivik.android.enums

enum class AddressElementType {
    companyName,
    address,
    phone,
    email
}
