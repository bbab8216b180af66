package com.ixrivik.restclient.model;

import java.util.Locale;
import java.util.ResourceBundle;

public enum Language implements LocalizableEnum {
	natDutch,
	natEnglish,
	natFrench,
	natGerman,
	natGreece,
	natItalian,
	natPortugese,
	natSpanish, Unknown;
	
	@Override
	public String toString(){
		// getBundle throws when no bundle is found instead of returning null, which the catch
		// turns into the constant name. The UK fallback runs only if the first lookup returned null.
        try{
		ResourceBundle bundle = ResourceBundle.getBundle(getResourceName());
        if (bundle==null){
        	bundle=ResourceBundle.getBundle(getResourceName(), Locale.UK);
        }
	        return bundle.getString(this.name());
		}
		catch(Exception e){
	        return this.name();
		}
	}
    
    /**
     * Matching is case-sensitive against the constant names. Returns null for null, empty or
     * unknown input, not Unknown.
     */
    public static Language fromString(String jsonValue) {
        if (jsonValue != null && !jsonValue.isEmpty()) {
            for (Language val : values()) {
                if (val.name().equals(jsonValue)) {
                    return val;
                }
            }
        }
        return null;
    }

	@Override
	public String getResourceName() {
		return "Language";
	}

}
