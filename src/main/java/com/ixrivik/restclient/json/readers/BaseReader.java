/*
 * Parses a JSON string, unwraps an optional "object" envelope and hands the inner object to the
 * subclass's getSingleObject. The field helpers come in two kinds: OrNull variants return null for
 * an absent key, the others take a fallback value. Enums are parsed through GsonIxrivik and dates
 * through IxrivikApiDateConverter, whose ParseException is rethrown as JSONException so callers
 * face one checked exception type.
 */
package com.ixrivik.restclient.json.readers;

import com.google.gson.JsonParseException;
import com.ixrivik.restclient.json.GsonIxrivik;
import com.ixrivik.restclient.model.Entity;
import com.ixrivik.restclient.model.IxrivikObject;
import com.ixrivik.restclient.model.IxrivikObjectType;
import com.ixrivik.restclient.util.IxrivikApiDateConverter;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for readers that turn Ixrivik JSON into model objects; subclasses supply getSingleObject.
 */
public abstract class BaseReader<T extends Serializable> {

    protected static final String EMPTY_STRING = "";
    /**
     * Thrown by getObject(JSONObject, String) when the key is missing or not an object, unlike the
     * opt-based helpers that fall back quietly.
     */
    private static class ObjectNotFoundException extends Exception {}


    public T getObject(String json) throws JsonParseException, JSONException {
        // Malformed JSON text makes this constructor throw JSONException.
        JSONObject jObject = new JSONObject(json);
        return this.getIxrivikObject(jObject);
    }

    protected T getIxrivikObject(JSONObject ixrivikObject) throws JSONException {
        // For {"object": {"oid": "1"}} the inner object is read; when there is no such object key,
        // the whole object is read as is.
        JSONObject json = ixrivikObject.optJSONObject("object");
        if (json != null) {
            return this.getSingleObject(json);
        }
        return this.getSingleObject(ixrivikObject);
    }

    /**
     * Returns the default object for if the data was null, etc
     * By default we throw an exception
     */
    protected T getDefaultObject(String errorMsg) throws JSONException {
        // For getDefaultObject("data") in AttachmentReader the message reads "data not found:
        // getDefaultObject() not implemented for AttachmentReader".
        throw new JSONException(errorMsg + " not found: getDefaultObject() not implemented for " + this.getClass().getSimpleName());
    }

    protected JSONObject getObject(JSONObject jsonObject, String key) throws ObjectNotFoundException {
        // optJSONObject gives null both when the key is absent and when its value is not an
        // object.
        JSONObject object = jsonObject.optJSONObject(key);
        if (object == null) {
            throw new ObjectNotFoundException();
        }
        return object;
    }

    protected JSONArray getJsonArray(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getJSONArray(key);
        } catch (JSONException e) {
            // A missing or non-array value becomes an empty array, so both getList variants return
            // an empty list instead of failing.
            return new JSONArray();
        }
    }

    protected <X> List<X> getList(JSONObject jsonObject, String key) throws JSONException {
        List<X> list = new ArrayList<>();
        JSONArray array = this.getJsonArray(jsonObject, key);
        for (int i = 0; i < array.length(); i++) {
            // The cast is unchecked: elements stay the types org.json stored, such as String,
            // Integer or JSONObject, and a mismatch shows up as ClassCastException where the
            // caller uses the element.
            @SuppressWarnings("unchecked")
            X x = (X) array.get(i);
            list.add(x);
        }
        return list;
    }

    protected <X extends Serializable> List<X> getList(JSONObject jsonObject, String key, BaseReader<X> xReader) throws JSONException {
        List<X> list = new ArrayList<>();
        JSONArray array = this.getJsonArray(jsonObject, key);
        for (int i = 0; i < array.length(); i++) {
            // A non-object element throws JSONException; the copy through toString gives the
            // element reader its own JSONObject, and calling getSingleObject directly skips the
            // "object" unwrapping.
            JSONObject object = array.getJSONObject(i);
            X single = xReader.getSingleObject(new JSONObject(object.toString()));
            list.add(single);
        }
        return list;
    }

    protected String getStringOrNull(JSONObject jsonObject, String key) {
        // Non-string values come back in their string form, for example 42 as "42", which the
        // Boolean and Integer helpers rely on.
        return jsonObject.optString(key, null);
    }

    protected String getString(JSONObject jsonObject, String key, String defaultValue) {
        return jsonObject.optString(key, defaultValue);
    }

    protected Boolean getBooleanOrNull(JSONObject jsonObject, String key) {
        String sFromJsonObject = getStringOrNull(jsonObject, key);
        // Only "true", in any case, gives TRUE; any other string such as "yes" gives FALSE, and an
        // absent key gives null.
        return sFromJsonObject != null ? Boolean.valueOf(sFromJsonObject) : null;
    }

    protected boolean getBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
        return jsonObject.optBoolean(key, defaultValue);
    }

    protected Integer getIntegerOrNull(JSONObject jsonObject, String key) {
        String sFromJsonObject = getStringOrNull(jsonObject, key);
        // A value 42 parses to 42, while "4.5" or "abc" throws NumberFormatException instead of
        // returning null.
        return sFromJsonObject != null ? Integer.valueOf(sFromJsonObject) : null;
    }

    protected int getInt(JSONObject jsonObject, String key, int defaultValue) {
        return jsonObject.optInt(key, defaultValue);
    }

    /**
     * @return the enum value from the string value, or <code>null</code> if the string was <code>null</code> or could not be parsed
     */
    protected <E extends Enum<E>> E getEnumOrNull(JSONObject jsonObject, String key, Class<E> enumType) {
        String sFromJsonObject = getStringOrNull(jsonObject, key);
        E enumFromString = getEnumUsingGson(sFromJsonObject, enumType);
        return enumType.cast(enumFromString);
    }

    /**
     * @return the enum value from the string value, or the default if the string was <code>null</code> or could not be parsed
     */
    protected <E extends Enum<E>> E getEnum(JSONObject jsonObject, String key, E defaultValue) {
        // The default's Gson form serves as the fallback string for an absent key; defaultValue
        // must not be null, since getDeclaringClass is called on it.
        String defaultAsString = GsonIxrivik.toJson(defaultValue);
        String sFromJsonObject = getString(jsonObject, key, defaultAsString);
        E enumValue = getEnumUsingGson(sFromJsonObject, defaultValue.getDeclaringClass());
        // A null result from parsing falls back to defaultValue.
        return enumValue != null ? enumValue : defaultValue;
    }

    /**
     * @return the enum value from the given string, or <code>null</code> if the string was <code>null</code> or could not be parsed
     */
    private <E extends Enum<E>> E getEnumUsingGson(String jsonString, Class<E> enumType) {
        return GsonIxrivik.fromJson(jsonString, enumType);
    }

    protected Calendar getCalendarOrNull(JSONObject jsonObject, String key) throws JSONException {
        // Delegates with no conversion to the local time zone.
        return this.getCalendarOrNull(jsonObject, key, false);
    }

    protected Calendar getCalendarOrNull(JSONObject jsonObject, String key, boolean convertToLocalTimeZone) throws JSONException {
        String ixrivikDateString = getStringOrNull(jsonObject, key);
        Calendar returnCal = null;
        // An absent or empty string leaves the result null rather than calling the converter.
        if (ixrivikDateString != null && !ixrivikDateString.isEmpty()) {
            try {
                returnCal = IxrivikApiDateConverter.getCalendarFromIxrivikApiString(ixrivikDateString, convertToLocalTimeZone);
            } catch (ParseException e) {
                throw new JSONException(e);
            }
        }
        return returnCal;
    }

    protected Calendar getCalendar(JSONObject jsonObject, String key, Calendar defaultValue) throws JSONException {
        return this.getCalendar(jsonObject, key, defaultValue, false);
    }

    protected Calendar getCalendar(JSONObject jsonObject, String key, Calendar defaultValue, boolean convertToLocalTimeZone) throws JSONException {
        // An absent key reads as the empty string and so returns defaultValue unchanged.
        String ixrivikDateString = getString(jsonObject, key, EMPTY_STRING);
        Calendar returnCal = defaultValue;
        if (ixrivikDateString != null && !ixrivikDateString.isEmpty()) {
            try {
                returnCal = IxrivikApiDateConverter.getCalendarFromIxrivikApiString(ixrivikDateString, convertToLocalTimeZone);
            } catch (ParseException e) {
                throw new JSONException(e);
            }
        }
        return returnCal;
    }

    protected String getCommonName(JSONObject ixrivikObject) {
        return this.getStringOrNull(ixrivikObject, "commonName");
    }

    protected String getOid(JSONObject ixrivikObject) {
        return this.getStringOrNull(ixrivikObject, "oid");
    }

    /**
     * @return the IxrivikObjectType for the element, or <code>null</code> if the string could not be parsed or was <code>null</code>
     */
    protected IxrivikObjectType getIxrivikObjectType(JSONObject ixrivikObject) {
        return getEnumOrNull(ixrivikObject, "objectType", IxrivikObjectType.class);
    }

    /**
     * @return the ChangeType for the element, or <code>null</code> if the string could not be parsed or was <code>null</code>
     */
    protected IxrivikObject.ChangeType getChangeType(JSONObject ixrivikObject) {
        return getEnumOrNull(ixrivikObject, "changeType", IxrivikObject.ChangeType.class);
    }

    /**
     * @return the AccessPermissions for the element, or <code>null</code> if the string could not be parsed or was <code>null</code>
     */
    protected Entity.AccessPermissions getPermissions(JSONObject ixrivikObject) {
        return getEnumOrNull(ixrivikObject, "permissions", Entity.AccessPermissions.class);
    }

    /**
     * Maps one already unwrapped JSON object to T; getIxrivikObject and the reader-based getList
     * call it.
     */
    protected abstract T getSingleObject(JSONObject ixrivikObject) throws JSONException;

    public <X extends Entity> void setEntityDefaultFields(JSONObject jsonObject, X xEntity) {
        // Both fields are always set, so an absent or unparseable value overwrites any earlier
        // value with null.
        xEntity.setChangeType(getChangeType(jsonObject));
        xEntity.setPermissions(getPermissions(jsonObject));
    }
}
