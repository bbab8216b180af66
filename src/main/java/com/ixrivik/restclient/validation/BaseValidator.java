/*
 * Holds static checks for IxrivikObject and Entity rules that the model validators share. Each
 * check throws a ValidationException whose extra info names the calling validator's class, e.g.
 * "From validator: ReferableValidator". validateEntity runs the object rules, the common-name
 * check and the access-permission check in that order. validateNewEntity demands a new object and
 * skips the permission check. The validator argument is used only for that class name.
 */
package com.ixrivik.restclient.validation;

import com.ixrivik.restclient.model.Entity;
import com.ixrivik.restclient.model.IxrivikObject;
import com.ixrivik.restclient.model.IxrivikObjectType;
import com.ixrivik.restclient.validation.ValidationException.ValidationErrorType;

public class BaseValidator
{	
	public static void validateIxrivikObject(IxrivikObject ixrivikObject, Validator validator) throws ValidationException
	{
		validateIxrivikObject(ixrivikObject, false, validator);
	}
	
	public static void validateNewIxrivikObject(IxrivikObject ixrivikObject, Validator validator) throws ValidationException
	{
		validateIxrivikObject(ixrivikObject, true, validator);
	}
	
	/**
	 * newObject comes from the public entry points: false from validateIxrivikObject, true from
	 * validateNewIxrivikObject. The object type check is then handed IxrivikObjectType.Unknown as
	 * the default.
	 */
	private static void validateIxrivikObject(IxrivikObject ixrivikObject, boolean newObject, Validator validator) throws ValidationException
	{
		validateOid(ixrivikObject, newObject, validator);
		ValidatorHelper.validateEnumNotNullOrDefault(ixrivikObject.getObjectType(), IxrivikObjectType.Unknown, IxrivikObjectValidationErrorType.INVALID_IXRIVIK_OBJECT_TYPE, getExtraInfo(validator));
	}
	
	/**
	 * Asking for a new object that is not new gives INVALID_NEW_OID. An object that reports itself
	 * new but whose change type is not Created gives INVALID_OID. An existing object checked with
	 * newObject false passes.
	 */
	public static void validateOid(IxrivikObject ixrivikObject, boolean newObject, Validator validator) throws ValidationException
	{
		boolean isNewObject = ixrivikObject.isNewObject();
		
		if (newObject && !isNewObject)
		{
			throw new ValidationException(IxrivikObjectValidationErrorType.INVALID_NEW_OID, getExtraInfo(validator));
		}
		
		if (isNewObject && ixrivikObject.getChangeType() != IxrivikObject.ChangeType.Created)
		{
			throw new ValidationException(IxrivikObjectValidationErrorType.INVALID_OID, getExtraInfo(validator));
		}
	}
	
	public static void validateEntity(Entity entity, Validator validator) throws ValidationException
	{
		validateIxrivikObject(entity, validator);
		validateCommonName(entity, validator);
		validateAccessPermissions(entity, validator);
	}
	
	public static void validateNewEntity(Entity entity, Validator validator) throws ValidationException
	{
		validateNewIxrivikObject(entity, validator);
		validateCommonName(entity, validator);
	}
	
	public static void validateAccessPermissions(Entity entity, Validator validator) throws ValidationException
	{
		// Permissions must be present and must not be NO_ACCESS; the null check is made first, and
		// both errors use INVALID_ACCESS_PERMISSIONS.
		Entity.AccessPermissions accessPermissions = entity.getPermissions();
		String extraInfo = getExtraInfo(validator);

		ValidatorHelper.validateEnumNotNull(accessPermissions, EntityValidationErrorType.INVALID_ACCESS_PERMISSIONS, extraInfo);
		ValidatorHelper.validateEnumIsNot(accessPermissions, Entity.AccessPermissions.NO_ACCESS, EntityValidationErrorType.INVALID_ACCESS_PERMISSIONS, extraInfo);
	}
	
	public static void validateCommonName(Entity entity, Validator validator) throws ValidationException
	{
		if(entity.getCommonName() == null) throw new ValidationException(EntityValidationErrorType.COMMON_NAME_NULL, getExtraInfo(validator));
	}
	
	private static String getExtraInfo(Validator validator)
	{
		return "From validator: " + validator.getClass().getSimpleName();
	}
	
	public static enum IxrivikObjectValidationErrorType implements ValidationErrorType
	{
		INVALID_OID, INVALID_NEW_OID, INVALID_IXRIVIK_OBJECT_TYPE
	}
	
	public static enum EntityValidationErrorType implements ValidationErrorType
	{
		COMMON_NAME_NULL, INVALID_ACCESS_PERMISSIONS
	}
}
