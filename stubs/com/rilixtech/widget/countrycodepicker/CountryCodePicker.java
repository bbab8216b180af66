// Stand-in for rilixtech CountryCodePicker (com.rilixtech:countrycodepicker), not served by Maven here.
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows the chosen country as "NL +31"; a tap opens a list of all countries to choose from.
 * The countries and their calling codes come from libphonenumber's calling-code table, the names
 * from the device locale. It starts on the device locale's country.
 */
public class CountryCodePicker extends AppCompatTextView {

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    private final List<Country> countries = new ArrayList<>();
    private final PhoneNumberUtil phoneUtil;
    private Country selectedCountry;
    private OnCountryChangeListener onCountryChangeListener;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    /**
     * Shows only the code as text here, while the library's picker also shows the chosen country's
     * flag.
     */
    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        phoneUtil = PhoneNumberUtil.createInstance(context);
        for (Integer code : phoneUtil.getSupportedCallingCodes()) {
            for (String region : phoneUtil.getRegionCodesForCountryCode(code)) {
                if (!PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region)) {
                    countries.add(new Country(region, String.valueOf(code)));
                }
            }
        }
        Collections.sort(countries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        setGravity(Gravity.CENTER_VERTICAL);
        Country start = findByIso(Locale.getDefault().getCountry());
        if (start == null) {
            start = findByIso(phoneUtil.getRegionCodeForCountryCode(1));
        }
        showCountry(start);
        setOnClickListener(v -> showCountryList());
    }

    /** Chooses the main country of the given calling code (for 1, the United States). */
    public void setCountryForPhoneCode(int phoneCode) {
        Country country = findByIso(phoneUtil.getRegionCodeForCountryCode(phoneCode));
        if (country != null) {
            setSelectedCountry(country);
        }
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        onCountryChangeListener = listener;
    }

    public String getSelectedCountryCodeWithPlus() {
        return selectedCountry != null ? "+" + selectedCountry.getPhoneCode() : "";
    }

    private void setSelectedCountry(Country country) {
        showCountry(country);
        if (onCountryChangeListener != null) {
            onCountryChangeListener.onCountrySelected(country);
        }
    }

    private void showCountry(Country country) {
        selectedCountry = country;
        setText(country != null ? country.getIso() + " +" + country.getPhoneCode() : "");
    }

    private Country findByIso(String iso) {
        for (Country country : countries) {
            if (country.getIso().equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return null;
    }

    private void showCountryList() {
        CharSequence[] names = new CharSequence[countries.size()];
        for (int i = 0; i < names.length; i++) {
            Country country = countries.get(i);
            names[i] = country.getName() + " (+" + country.getPhoneCode() + ")";
        }
        // A plain list with no search field, unlike the library's country dialog, which can filter
        // countries by typed text.
        new AlertDialog.Builder(getContext())
                .setItems(names, (dialog, which) -> setSelectedCountry(countries.get(which)))
                .show();
    }
}
