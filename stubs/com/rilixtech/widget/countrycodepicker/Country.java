// Stand-in for rilixtech CountryCodePicker (com.rilixtech:countrycodepicker), not served by Maven here.
package com.rilixtech.widget.countrycodepicker;

import java.util.Locale;

/**
 * A country of the picker: its ISO region code, its calling code (digits, no plus) and its name
 * in the device language.
 */
public class Country {

    private final String iso;
    private final String phoneCode;
    private final String name;

    public Country(String iso, String phoneCode) {
        this.iso = iso;
        this.phoneCode = phoneCode;
        this.name = new Locale("", iso).getDisplayCountry();
    }

    public String getIso() {
        return iso;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getName() {
        return name;
    }
}
