/*
 * Acts only on text that starts with "+". It parses the text, moves the country code into the
 * picker and replaces the field with the national number. Any other text, or a parse failure,
 * leaves the field untouched.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.ixrivik.android.R
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

/**
 * Watches the phone number field: a number typed or pasted with its country code ("+31 6...") is
 * split into the country picker and the national number, as the sheet does for a known number.
 */
class SetNumberTextWatcher(private val bottomSheet: View, private val context: Context) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // Surrounding spaces are ignored for the check and the parse, but the replacement covers
        // the whole untrimmed text.
        val text = s?.toString()?.trim() ?: return
        if (!text.startsWith("+")) {
            return
        }
        try {
            // An empty region works because the leading "+" makes the number international. For
            // example, "+31612345678" gives country code 31 and national number 612345678.
            val phoneNumber = PhoneNumberUtil.createInstance(context).parse(text, "")
            bottomSheet.findViewById<CountryCodePicker>(R.id.ccp).setCountryForPhoneCode(phoneNumber.countryCode)
            // The national number has no "+", so setting it does not come back here.
            s.replace(0, s.length, phoneNumber.nationalNumber.toString())
        } catch (e: NumberParseException) {
            // An incomplete number stays as typed until it can be parsed.
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
