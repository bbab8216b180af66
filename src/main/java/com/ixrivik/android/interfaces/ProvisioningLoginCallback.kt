/*
 * Receives a provisioning login response as a JSON string plus a phone number; handling it may
 * throw an invalid phone number, parse or JSON exception.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.android.preferences.IxrivikPreferences

import java.text.ParseException

import org.json.JSONException

interface ProvisioningLoginCallback {
    @Throws(IxrivikPreferences.InvalidPhoneNumberException::class, ParseException::class, JSONException::class)
    fun onResponse(json: String, number: String)
}
