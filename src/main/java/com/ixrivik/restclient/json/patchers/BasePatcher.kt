/*
 * Compares a changed object with its original and turns the differences into patch operations,
 * which getJson serialises. Subclasses implement addPatchOperationsForSingleObject with the
 * protected helpers. Each helper appends to patchOperations, and getPatchOperationsForObject
 * replaces that list with an empty one at the start of every run. The helpers therefore work only
 * inside that call. Nested objects go through a separate patcher, and its list is copied into this
 * one.
 */
package com.ixrivik.restclient.json.patchers

import com.ixrivik.restclient.json.GsonIxrivik
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.model.IxrivikObject
import com.ixrivik.restclient.model.IxrivikRelation
import com.ixrivik.restclient.util.Objects
import com.ixrivik.restclient.util.IxrivikApiDateConverter
import java.io.Serializable
import java.util.Calendar

abstract class BasePatcher<T : Serializable?> {

    /**
     * Null until the first comparison. If one instance ran two comparisons at once, both would
     * write to this same list.
     */
    protected var patchOperations: MutableList<PatchDocument.PatchOperation>? = null

    protected abstract fun addPatchOperationsForSingleObject(objectToPatch: T, originalObject: T)

    fun getJson(objectToPatch: T, originalObject: T): String {
        val patchOperations = getPatchOperationsForObject(objectToPatch, originalObject)
        return GsonIxrivik.toJson(PatchDocument(patchOperations))
    }

    fun getPatchOperationsForObject(objectToPatch: T, originalObject: T): List<PatchDocument.PatchOperation> {
        patchOperations = ArrayList()

        // Suppress operations when dealing with an identical object.

            if (objectToPatch != originalObject) {
                addPatchOperationsForSingleObject(objectToPatch, originalObject)
        }
        // When the two objects are equal by equals, the returned list is empty.
        return patchOperations!!
    }

    protected fun replaceIfDifferent(path: String, newValue: Any?, originalValue: Any?) {
        appendOperationIfDifferent(PatchDocument.PatchOperator.REPLACE, path, newValue, originalValue)
    }

    protected fun replaceIfDifferent(
        path: String,
        newCalendar: Calendar?,
        originalCalendar: Calendar?,
        dateWithoutTimeAndNoTimeZoneCorrection: Boolean = false
    ) {
        // Both dates are formatted before the comparison, so they count as the same when their API
        // strings match. A null calendar stays null: clearing a date sends a replace with a null
        // value, while two nulls add nothing.
        var newDate: String? = null
        var originalDate: String? = null

        if (newCalendar != null) {
            newDate =
                IxrivikApiDateConverter.getIxrivikApiDateTimeString(newCalendar, dateWithoutTimeAndNoTimeZoneCorrection)
        }
        if (originalCalendar != null) {
            originalDate =
                IxrivikApiDateConverter.getIxrivikApiDateTimeString(originalCalendar, dateWithoutTimeAndNoTimeZoneCorrection)
        }
        appendOperationIfDifferent(PatchDocument.PatchOperator.REPLACE, path, newDate, originalDate) }

    /**
     * Retrieves the underlying string value of an enum and appends it to the patch operation.
     */
    protected  fun <E: Enum<E>> replaceIfDifferent(path: String, enumValue: E?, originalEnumValue: E?) {
        // Both values become Strings, so they are compared by equality. A null enum maps to the
        // backup value.
        val value = GsonIxrivik.toJson(enumValue)
        val originalValue = GsonIxrivik.toJson(originalEnumValue)
        appendOperationIfDifferent(PatchDocument.PatchOperator.REPLACE, path, value, originalValue)
    }

    /**
     * The nested patcher's operations keep the paths it builds and are appended after everything
     * this patcher has added so far.
     */
    protected fun <O : Serializable?> addPatchOperationsForObject(objectToPatch: O, originalObject: O, patcher: BasePatcher<O>) {
        val operations = patcher.getPatchOperationsForObject(objectToPatch, originalObject)
        patchOperations!!.addAll(operations)
    }

    protected fun <XO : IxrivikObject> removeAndAddObjectsWithOid(
        path: String,
        values: List<XO>,
        originalValues: List<XO>
    ) {
        // Removals come first. Example: original oids [A, B] and new oids [B, C] give REMOVE
        // "path/A" and then an ADD for C.
        appendOperationsForUniqueEntriesInFirstList(
            PatchDocument.PatchOperator.REMOVE,
            path,
            originalValues,
            values
        )
        appendOperationsForUniqueEntriesInFirstList(
            PatchDocument.PatchOperator.ADD,
            path,
            values,
            originalValues
        )
    }

    private fun <XO: IxrivikObject> appendOperationsForUniqueEntriesInFirstList(
        op: PatchDocument.PatchOperator,
        path: String,
        valuesOfFirstList: List<XO>,
        valuesOfOtherList: List<XO>
    ) {
        var virtualId = 1

        // An entry with a null oid never matches anything in the other list, so it is always
        // emitted.
        for (obj in valuesOfFirstList) {
            val oid = obj.oid

            // Skip entries whose oid also appears in the other list
            if (oid == null || !hasValueWithOid(valuesOfOtherList, oid)) {
                // Added relations get virtual ids 1, 2, ... in list order, each under its own
                // path, with the forward object's oid as the value. Other added objects put their
                // oid as the value at the bare path.
                if (obj is IxrivikRelation<*> && op == PatchDocument.PatchOperator.ADD) {
                    appendOperationForNewRelation(op, path, virtualId, obj)
                    virtualId++
                } else {
                    appendOperation(op, path, oid)
                }
            }
        }
    }

    private fun <XO: IxrivikObject> hasValueWithOid(values: List<XO>, oid: String) : Boolean {
        for (obj in values) {
            if (Objects.equals(oid, obj.oid)) {
                return true
            }
        }
        return false
    }

    private fun appendOperationIfDifferent(operator: PatchDocument.PatchOperator, path: String, newValue: Any?, originalValue: Any?) {
        if (isDifferent(newValue, originalValue)) {
            appendOperation(operator, path, newValue)
        }
    }

    private fun isDifferent(newValue: Any?, originalValue: Any?): Boolean {
        // Strings are compared with equality. Any other value counts as unchanged only when it is
        // the same reference, or when both are null.
        return if (newValue is String) {
            !Objects.equals(newValue, originalValue)
        } else {
            newValue !== originalValue
        }
    }

    private fun appendOperation(operator: PatchDocument.PatchOperator, path: String, value: Any?) {
        // A removal carries its target in the path and has no value, e.g. "/participants" and "A"
        // give "/participants/A".
        if (operator == PatchDocument.PatchOperator.REMOVE) {
            patchOperations!!.add(PatchDocument.PatchOperation(operator, "$path/$value"))
        } else {
            patchOperations!!.add(PatchDocument.PatchOperation(operator, path, value))
        }
    }

    private fun <XR: IxrivikRelation<*>> appendOperationForNewRelation(
        op: PatchDocument.PatchOperator,
        path: String,
        virtualOid: Int,
        value: XR
    ) {
        val adjustedPath = "$path/$virtualOid"
        appendOperation(op, adjustedPath,value.forward().oid)
    }
}
