/*
 * Base model for named objects that carry an access level, serialized by Gson under "permissions"
 * and "commonName". The constructors chain to the four-argument form, which passes oid and type to
 * IxrivikObject. The nested AccessPermissions enum defines four cumulative levels and converts to
 * and from the JSON names in its SerializedName annotations, which it reads through reflection.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.core.Conversions;
import com.ixrivik.restclient.util.Objects;

import java.lang.reflect.Field;

/**
 * An object of a given type.
 * Based on the access permissions users can read or edit the data in this object.
 */
public class Entity extends IxrivikObject {

	static final String DEFAULT_COMMON_NAME = "";
	/**
	 * New entities start with read access unless a level is given.
	 */
	static final AccessPermissions DEFAULT_ACCESS_PERMISSIONS = AccessPermissions.READ;

	@SerializedName("permissions")
	private AccessPermissions permissions = DEFAULT_ACCESS_PERMISSIONS;

	@SerializedName("commonName")
	private String commonName = DEFAULT_COMMON_NAME;

	public Entity() {
		this(DEFAULT_IXRIVIK_OBJECT_TYPE);
	}

	public Entity(IxrivikObjectType type) {
		this(DEFAULT_OID, type, DEFAULT_COMMON_NAME);
	}

	public Entity(String oid, IxrivikObjectType type, String commonName) {
		this(oid, type, commonName, DEFAULT_ACCESS_PERMISSIONS);
	}

	/**
	 * Stores commonName and permissions exactly as passed, including null; only the setters
	 * substitute defaults.
	 */
	public Entity(String oid, IxrivikObjectType type, String commonName, AccessPermissions permissions) {
		super(oid, type);
		this.commonName = commonName;
		this.permissions = permissions;
	}

	@Override
	public String label() {
		return getCommonName();
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		// Null becomes "", so after this setter label() does not return null.
		this.commonName = Conversions.nullToEmpty(commonName);
	}

	public AccessPermissions getPermissions() {
		return this.permissions;
	}

	public void setPermissions(AccessPermissions accessPermissions) {
		// Null falls back to READ.
		this.permissions = Conversions.nullToDefault(accessPermissions, DEFAULT_ACCESS_PERMISSIONS);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		if (!super.equals(o)) return false;

		Entity entity = (Entity) o;

		if (!Objects.equals(commonName, entity.commonName)) return false;
		return (Objects.equals(permissions, entity.permissions));
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Uses the usual 31-multiplier combination over the same fields as equals; a null field
		// contributes 0.
		result = 31 * result + (permissions != null ? permissions.hashCode() : 0);
		result = 31 * result + (commonName != null ? commonName.hashCode() : 0);
		return result;
	}

	public enum AccessPermissions {
		@SerializedName("NoAccess")
		NO_ACCESS,
		@SerializedName("Read")
		READ,
		@SerializedName("ReadWrite")
		READ_WRITE,
		@SerializedName("ReadWriteRemove")
		READ_WRITE_REMOVE;

		public boolean hasReadPermission() {
			// The levels are cumulative: READ_WRITE_REMOVE passes all three checks, READ_WRITE
			// passes read and write, READ passes read only, and NO_ACCESS passes none.
			return this == READ || this == READ_WRITE || this == READ_WRITE_REMOVE;
		}

		public boolean hasWritePermission() {
			return this == READ_WRITE || this == READ_WRITE_REMOVE;
		}

		public boolean hasRemovePermission() {
			return this == READ_WRITE_REMOVE;
		}

		/**
		 * Matches against the annotation names, not the constant names: "ReadWrite" gives
		 * READ_WRITE, while "READ_WRITE" gives null. Null, empty or unknown input also gives null.
		 */
		public static com.ixrivik.restclient.model.Entity.AccessPermissions fromString(String jsonValue) {
			if (jsonValue != null && !jsonValue.isEmpty()) {
				for (com.ixrivik.restclient.model.Entity.AccessPermissions val : values()) {
					String mappedValue = getSerializedName(val);
					// Calling equals on mappedValue relies on every constant having a
					// SerializedName annotation, because getSerializedName returns null otherwise.
					if (mappedValue.equals(jsonValue)) {
						return val;
					}
				}
			}
			return null;
		}

		/**
		 * Returns the value of the {@link SerializedName} annotation on the given enum constant, or null if absent.
		 */
		public static String getSerializedName(Enum<?> enumValue) {
			String value = null;
			try {
				// Enum constants are public static fields named by name(), so getField finds each
				// one by that name.
				Field field = enumValue.getClass().getField(enumValue.name());
				SerializedName annotation = field.getAnnotation(SerializedName.class);
				if (annotation != null) {
					value = annotation.value();
				}
			} catch (NoSuchFieldException ignored) {
			}
			return value;
		}
	}
}
