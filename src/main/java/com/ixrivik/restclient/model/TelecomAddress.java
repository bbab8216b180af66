/*
 * Holds one contact address with its type, an optional label, a last-used time and an order
 * number. JsonKey supplies the Gson field names, and TelecomType converts to and from text through
 * its constant names. Only the type, address and label, plus IxrivikObject's own state, take part
 * in equals and hashCode; lastUsed, orderNumber and viewId do not.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.util.Objects;
import com.ixrivik.restclient.validation.Validateable;

import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;

/**
 * TelecomAddress defines the address to use for communication. The address combines a Telecom
 * address (phone number, url, e-mail, etc.) and a TelecomAddressType (office phone, home phone,
 * mobile phone, e-mail, etc.).
 */
public class TelecomAddress extends IxrivikObject implements Validateable {

    public static final TelecomType DEFAULT_TELECOM_TYPE = TelecomType.UNKNOWN;
    public static final String DEFAULT_ADDRESS = "";
    public static final String DEFAULT_LABEL = "";

    public class JsonKey {
        public static final String ADDRESS_TYPE = "addressType";
        public static final String ADDRESS = "address";
        public static final String LABEL = "label";
    }

    public enum TelecomType implements LocalizableEnum {
        /**
         * UNKNOWN has no SerializedName, so Gson writes and reads the constant name itself for it.
         */
        UNKNOWN,
        @SerializedName("Email")
        Email,
        @SerializedName("Fax")
        Fax,
        @SerializedName("Telephone")
        Telephone,
        @SerializedName("URL")
        URL,
        @SerializedName("Beeper")
        Beeper,
        @SerializedName("Telephone_and_SMS")
        Telephone_and_SMS,
        @SerializedName("Mobile")
        Mobile;

        @Override
        public String toString() {
            // Falls back to the UK bundle only if lookup returns null; a missing bundle or key
            // yields the raw constant name.
            try {
                ResourceBundle r = ResourceBundle.getBundle(getResourceName());
                if (r == null) {
                    r = ResourceBundle.getBundle(getResourceName(), Locale.UK);
                }
                return r.getString(name());
            } catch (Exception e) {
                return name();
            }
        }

        /**
         * Matches the exact, case-sensitive constant name, so Email is found but email is not;
         * null, empty or unmatched text gives null.
         */
        public static TelecomType fromString(String text) {
            if (text != null && !text.isEmpty()) {
                for (TelecomType tt : TelecomType.values()) {
                    if (tt.name().equals(text)) {
                        return tt;
                    }
                }
            }
            return null;
        }

        @Override
        public String getResourceName() {
            return "TelecomType";
        }
    }

    /**
     * Each instance gets a fresh random id. Being transient, it is left out of Gson and Java
     * serialization output, and equals ignores it.
     */
    public final transient String viewId = UUID.randomUUID().toString();

    @SerializedName(JsonKey.ADDRESS_TYPE)
    private TelecomType addressType = DEFAULT_TELECOM_TYPE;

    @SerializedName(JsonKey.ADDRESS)
    private String address = DEFAULT_ADDRESS;

    @SerializedName(JsonKey.LABEL)
    private String label = DEFAULT_LABEL;

    private Calendar lastUsed;
    private int orderNumber;

    public TelecomAddress(String oid, TelecomType addressType, String address, String label, Calendar lastUsed, int orderNumber) {
        super(oid, IxrivikObjectType.TelecomAddress);
        this.addressType = addressType;
        this.address = address;
        this.label = label;
        this.lastUsed = lastUsed;
        this.orderNumber = orderNumber;
    }

    /* DEFAULT CONSTRUCTOR */

    public TelecomAddress() {
        // Defaults to type UNKNOWN, the default address and label, no last-used time and order
        // number -1.
        this(DEFAULT_TELECOM_TYPE, DEFAULT_ADDRESS, null);
    }

    /**
     * -1 is the order number given to every address built without an explicit one.
     */
    public TelecomAddress(TelecomType addressType, String address, Calendar lastUsed) {
        this(DEFAULT_OID, addressType, address, DEFAULT_LABEL, lastUsed, -1);
    }

    /**
     * Returns the address, not the label field; getLabel returns that field.
     */
    @Override
    public String label() {
        return getAddress();
    }

    /* GETTER AND SETTER methods */

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public TelecomType getAddressType() {
        return addressType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddressType(TelecomType addressType) {
        this.addressType = addressType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Requires both a known type and an address other than DEFAULT_ADDRESS. An Email entry holding
     * DEFAULT_ADDRESS gives false, and so does UNKNOWN with any address.
     */
    public boolean exists() {
        return !addressType.equals(TelecomAddress.DEFAULT_TELECOM_TYPE) && !address
                .equals(TelecomAddress.DEFAULT_ADDRESS);
    }

    public Calendar getLastUsed() {
        return lastUsed;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;

        TelecomAddress that = (TelecomAddress) o;

        // Compares the same three fields that hashCode mixes in, so equal addresses hash alike.
        if (!Objects.equals(addressType, that.addressType)) return false;
        if (!Objects.equals(address, that.address)) return false;
        return Objects.equals(label, that.label);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + addressType.hashCode();
        result = 31 * result + address.hashCode();
        result = 31 * result + label.hashCode();
        return result;
    }

}
