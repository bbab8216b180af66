/*
 * Lists presence states whose Gson names are lowercase strings such as "online", with the
 * unannotated NO_STATUS as the fallback. fromString matches text against those annotation values,
 * which getSerializedName reads by reflection. toUserStatus then maps each state onto UserStatus.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.json.GsonIxrivik;
import com.ixrivik.restclient.validation.Validateable;

import java.lang.reflect.Field;

public enum PresenceStatus implements Validateable 
{
	NO_STATUS,
	@SerializedName("online") ONLINE,
	@SerializedName("offline") OFFLINE,
	@SerializedName("available") AVAILABLE,
	@SerializedName("unavailable") UNAVAILABLE,
	@SerializedName("dont_disturb") DONT_DISTURB,
	@SerializedName("at_appointment") AT_APPOINTMENT,
	@SerializedName("short_out_of_office") SHORT_OUT_OF_OFFICE,
	@SerializedName("long_out_of_office") LONG_OUT_OF_OFFICE;

	/**
	 * Data transfer object mapping.
	 */
	public static PresenceStatus fromJson(String json) 
	{
		return GsonIxrivik.fromJson(json, PresenceStatus.class);
	}
	
	public static PresenceStatus fromString(String status) 
	{
		// Null, empty and unmatched text all give NO_STATUS; matching uses the serialized name, so
		// "dont_disturb" gives DONT_DISTURB but "DONT_DISTURB" gives NO_STATUS.
		if (status == null || status.isEmpty()) 
		{ 
			return NO_STATUS; 
		}
		for (PresenceStatus presenceStatus : PresenceStatus.values()) 
		{
			String value = getSerializedName(presenceStatus);

			// NO_STATUS has no annotation, so its value is null and it is skipped here.
			if (value != null && value.equals(status)) 
			{
				return presenceStatus;
			}	
		}
		
		return NO_STATUS;
	}
	
	public static String getSerializedName(Enum<?> e) {
	    try {
	        // Enum constants are public static fields named after the constant, so getField finds
	        // the declaring field whose annotation holds the JSON name.
	        Field field = e.getClass().getField(e.name());
	        SerializedName annotation = field.getAnnotation(SerializedName.class);
	        if (annotation != null) {
	            return annotation.value();
	        }
	    } catch (NoSuchFieldException ex) {
	    }

	    return null;
	}  


	/**
	 * @return the equivalent user status, ie. PresenceStatus\UserStatus 
	 */
	public UserStatus toUserStatus() 
	{
		// The empty statements after ONLINE and OFFLINE let those cases fall through, so ONLINE
		// maps like AVAILABLE and OFFLINE like UNAVAILABLE; NO_STATUS reaches default and ends at
		// UserStatus.NO_STATUS.
		switch (this)
		{
			case ONLINE:;
			case AVAILABLE:
				return UserStatus.AVAILABLE;
			case OFFLINE:;
			case UNAVAILABLE:
				return UserStatus.UNAVAILABLE;
			case DONT_DISTURB:
				return UserStatus.DONT_DISTURB;
			case AT_APPOINTMENT:
				return UserStatus.AT_APPOINTMENT;
			case SHORT_OUT_OF_OFFICE:
				return UserStatus.SHORT_OUT_OF_OFFICE;
			case LONG_OUT_OF_OFFICE:
				return UserStatus.LONG_OUT_OF_OFFICE;
			default:
				break;
		}
		
		return UserStatus.NO_STATUS;
	}
	
	
}
