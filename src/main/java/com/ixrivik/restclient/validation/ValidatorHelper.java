/*
 * Checks used by validators. A ValidatorHelper instance wraps a Validator and re-throws its
 * failures under an error type the caller chooses, while the static methods test single values,
 * strings, lists and enums. Every failure is a ValidationException carrying an error type and
 * extra-info strings. Many checks put a specific detail such as "String empty" in front of the
 * caller's extra info through addNewExtraInfo.
 */
package com.ixrivik.restclient.validation;

import com.ixrivik.restclient.model.IxrivikObject;
import com.ixrivik.restclient.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValidatorHelper<T extends Validateable> {
    private final Validator<T> validator;
    private boolean statusDefaultAllowed;

    public ValidatorHelper(Validator<T> validator) {
        this.validator = validator;
    }

    /**
     * On failure the validator's exception becomes the cause of a new one with the given error
     * type, and the object's toString is put before the caller's extra info.
     */
    public void validate(T object, final ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        try {
            this.validator.validate(object);
        } catch (ValidationException exception) {
            if (object != null) {
                extraInfo = addNewExtraInfo(extraInfo, object.toString());
            }
            throw (ValidationException) new ValidationException(validationErrorType, extraInfo).initCause(exception);
        }
    }

    /**
     * A null object is skipped. Otherwise its toString is added to the extra info before validate,
     * which adds it once more if validation fails.
     */
    public void validateIfNotNull(T object, final ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        if (object != null) {
            validate(object, validationErrorType, addNewExtraInfo(extraInfo, object.toString()));
        }
    }

    /**
     * Validation runs only when the object differs from defaultObject according to the project's
     * Objects.equals.
     */
    public void validateIfNotDefault(T object, T defaultObject, final ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        if (!Objects.equals(object, defaultObject)) {
            validate(object, validationErrorType, extraInfo);
        }
    }

    public static void validateNotNull(Object object, ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        if (object == null) {
            throw new ValidationException(validationErrorType, extraInfo);
        }
    }

    /**
     * Parses the string and delegates to the int overload, so "70000" with range 1 to 65535 fails
     * with "70000 is out of range [1 - 65535]". Text that Integer.valueOf cannot parse, null
     * included, fails with the same error type, with the parse error as cause and no range detail.
     */
    public static void validateNumberInRangeIncluding(String number, int min, int max, ValidationException.ValidationErrorType validationErrorType,
                                                      String... extraInfo) throws ValidationException {
        try {
            int intNumber = Integer.valueOf(number);
            ValidatorHelper.validateNumberInRangeIncluding(intNumber, min, max, validationErrorType, extraInfo);
        } catch (NumberFormatException exception) {
            throw (ValidationException) new ValidationException(validationErrorType, extraInfo).initCause(exception);
        }
    }

    public static void validateNumberInRangeIncluding(int number, int min, int max, ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        // Both bounds are inclusive: for 1 to 65535, the values 1 and 65535 pass, while 0 and
        // 65536 fail.
        if (number < min || number > max) {
            extraInfo = addNewExtraInfo(extraInfo, number + " is out of range [" + min + " - " + max + "]");
            throw new ValidationException(validationErrorType, extraInfo);
        }
    }

    public static void validateIntegerMinimum(int intValue, int minimum, ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        // With minimum 1 and value 0, the detail reads "Should be 1 or higher, but is 0".
        if (intValue < minimum) {
            extraInfo = addNewExtraInfo(extraInfo, "Should be " + minimum + " or higher, but is " + intValue);
            throw new ValidationException(validationErrorType, extraInfo);
        }
    }

    public static void validateStringNotNullOrEmpty(String string, ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        // The null check must come first so isEmpty below cannot hit null. A null string fails
        // with detail "String null", an empty one with "String empty".
        ValidatorHelper.validateNotNull(string, validationErrorType, addNewExtraInfo(extraInfo, "String null"));
        if (string.isEmpty()) {
            extraInfo = addNewExtraInfo(extraInfo, "String empty");
            throw new ValidationException(validationErrorType, extraInfo);
        }
    }

    /**
     * Null passes here; only an empty string fails, and no detail is added to the extra info.
     */
    public static void validateStringNotEmptyWhenNotNull(String string, ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        if (string != null) {
            if (string.isEmpty()) {
                throw new ValidationException(validationErrorType, extraInfo);
            }
        }
    }

    public static <T extends IxrivikObject> void validateListNotNullOrEmpty(List<T> list, ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        // A null list fails with "List null" before the emptiness check, which would otherwise
        // dereference it.
        validateNotNull(list, validationErrorType, addNewExtraInfo(extraInfo, "List null"));
        validateListNotEmpty(list, validationErrorType, extraInfo);
    }

    public static <T extends IxrivikObject> void validateListNotEmpty(List<T> list, ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        if (list.isEmpty()) {
            throw new ValidationException(validationErrorType, addNewExtraInfo(extraInfo, "List empty"));
        }
    }

    /**
     * A null list fails with listValidationErrorType and no extra info. Elements are validated in
     * order through the helper, so the first failing element stops the loop and is reported with
     * elementValidationErrorType.
     */
    public static <LO extends Validateable> void validateList(ValidatorHelper<LO> validatorHelper, List<LO> list, ValidationException.ValidationErrorType listValidationErrorType, ValidationException
            .ValidationErrorType elementValidationErrorType) throws ValidationException {
        validateNotNull(list, listValidationErrorType);
        for (LO element : list) {
            validatorHelper.validate(element, elementValidationErrorType);
        }
    }

    public static <T extends IxrivikObject> void validateListNoDuplicateEntries(List<T> list, ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        // Every ordered pair is compared, so n entries cost n*(n-1) calls, for example 90 calls
        // for 10 entries. Sameness comes from isSameIxrivikObject, not equals, and an element is
        // never compared with itself.
        for (int i = 0; i < list.size(); i++) {
            IxrivikObject ixrivikObject = list.get(i);
            for (int j = 0; j < list.size(); j++) {
                if (i != j) {
                    if (ixrivikObject.isSameIxrivikObject(list.get(j))) {
                        // The first duplicate found ends the check; which pair matched is not
                        // reported.
                        throw new ValidationException(validationErrorType, addNewExtraInfo(extraInfo, "List contains duplicate entries"));
                    }
                }
            }
        }
    }

    public static <T extends Enum> void validateEnumNotNull(T enumObject, ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        validateNotNull(enumObject, validationErrorType, addNewExtraInfo(extraInfo, "Enum null"));
    }

    /**
     * Null is checked before the default, so a null value fails with "Enum null" even when the
     * default is also null.
     */
    public static <T extends Enum> void validateEnumNotNullOrDefault(T enumObject, final T defaultObject, final ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        validateEnumNotNull(enumObject, validationErrorType, extraInfo);
        validateEnumIsNot(enumObject, defaultObject, validationErrorType, extraInfo);
    }

    public static <T extends Enum> void validateEnumIsNot(T enumObject, T notAllowedObject, final ValidationException.ValidationErrorType validationErrorType, String... extraInfo) throws
            ValidationException {
        // Compares by identity, which is exact for enum constants. The detail takes the form
        // SimpleName=constant.
        if (enumObject == notAllowedObject) {
            extraInfo = addNewExtraInfo(extraInfo, enumObject.getClass().getSimpleName() + "=" + enumObject.toString());
            throw new ValidationException(validationErrorType, extraInfo);
        }
    }

    private static String[] addNewExtraInfo(String[] extraInfo, String newExtraInfo) {
        // Returns a new array with the new entry first, then the caller's entries in order,
        // leaving the passed array unchanged. For example, ["host=x"] plus "String null" gives
        // ["String null", "host=x"].
        List<String> stringList = new ArrayList<>();
        stringList.add(newExtraInfo);
        stringList.addAll(Arrays.asList(extraInfo));
        return stringList.toArray(new String[]{});
    }
}
