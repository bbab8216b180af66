/*
 * Four constants with lower-case names and no fields or behaviour.
 */
package com.ixrivik.restclient.util

/**
 * Kinds of telecom address that TelecomHelper.filterTelecom can keep.
 */
enum class AddressTypeFilter {
    phone, email, url, fax
}
