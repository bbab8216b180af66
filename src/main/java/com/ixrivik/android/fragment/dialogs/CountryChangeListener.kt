/*
 * A stateless singleton: each selection only writes an info log line, under the provisioning tag,
 * with the country's ISO code and its dialling code prefixed by a plus sign.
 */
package com.ixrivik.android.fragment.dialogs

import com.rilixtech.widget.countrycodepicker.Country
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.ixrivik.android.util.logging.Log

/**
 * Logs the country chosen in the provisioning sheet; the code request reads the picker itself.
 */
object CountryChangeListener : CountryCodePicker.OnCountryChangeListener {
    override fun onCountrySelected(selectedCountry: Country) {
        Log.i(DialogProvisioningData.TAG, "Country selected: ${selectedCountry.iso} +${selectedCountry.phoneCode}")
    }
}
