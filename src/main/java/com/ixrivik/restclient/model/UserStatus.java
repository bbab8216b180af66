/*
 * Maps user presence between JSON text, these constants and PresenceStatus. fromJson lets Gson
 * pick a constant through the @SerializedName strings. fromString instead compares lowercased
 * constant names and falls back to NO_STATUS. toPresenceStatus turns a status into the matching
 * PresenceStatus constant.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.json.GsonIxrivik;

public enum UserStatus {
	NO_STATUS,
	@SerializedName("automatic") AUTOMATIC,
	@SerializedName("available") AVAILABLE,
	@SerializedName("unavailable") UNAVAILABLE,
	@SerializedName("dont_disturb") DONT_DISTURB,
	@SerializedName("at_appointment") AT_APPOINTMENT,
	@SerializedName("short_out_of_office") SHORT_OUT_OF_OFFICE,
	@SerializedName("long_out_of_office") LONG_OUT_OF_OFFICE;

	public static UserStatus fromJson(String json) {
		return GsonIxrivik.fromJson(json, UserStatus.class);
	}

	public static UserStatus fromString(String status) {
		if (status == null || status.isEmpty()) {
			return NO_STATUS;
		}

		for (UserStatus enumVal : UserStatus.values()) {
			// The lowercased constant name must equal the input exactly, so "dont_disturb" gives
			// DONT_DISTURB, while "Available" matches nothing and gives NO_STATUS.
			if (enumVal.name().toLowerCase().equals(status)) {
				return enumVal;
			}
		}
		return NO_STATUS;
	}

    public PresenceStatus toPresenceStatus() {
        switch (this) {
            case AVAILABLE:
                return PresenceStatus.AVAILABLE;
            case UNAVAILABLE:
                return PresenceStatus.UNAVAILABLE;
            case DONT_DISTURB:
                return PresenceStatus.DONT_DISTURB;
            case AT_APPOINTMENT:
                return PresenceStatus.AT_APPOINTMENT;
            case SHORT_OUT_OF_OFFICE:
                return PresenceStatus.SHORT_OUT_OF_OFFICE;
            case LONG_OUT_OF_OFFICE:
                return PresenceStatus.LONG_OUT_OF_OFFICE;
            // AUTOMATIC and NO_STATUS both reach this branch and become PresenceStatus.NO_STATUS.
            default:
                return PresenceStatus.NO_STATUS;
        }
    }
}
