/*
 * Holds the name, oid and type text of an addressable as read from a push payload, and rebuilds
 * AddressableReference objects from them on demand. The SerializedName keys map the three fields
 * to the push JSON. In this file, new instances are built only through the two
 * incomplete-addressable factories, which copy fields from an AddressableReference. Equality and
 * hashing cover all three fields.
 */
package com.ixrivik.android.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.util.Objects
import com.ixrivik.restclient.validation.Validateable
import java.io.Serializable

/**
 * Minimal Addressable data that is sent via push message.
 */
class PushedAddressable : Serializable, Validateable {
    @SerializedName("name")
    val name: String

    @SerializedName("oid")
    val oid: String

    @SerializedName("objectType")
    val objectType: String?

    private constructor(addressable: AddressableReference) {
        name = addressable.commonName
        oid = addressable.oid
        // objectType keeps the enum's toString text, which addressableReference later parses back
        // with AddressableType.fromString.
        objectType = addressable.addressableType.toString()
    }

    companion object {
        fun createIncompleteAddressable(): PushedAddressable {
            return PushedAddressable(AddressableReference.createIncompleteAddressableReference())
        }

        fun createIncompleteAddressable(commonName: String): PushedAddressable {
            return PushedAddressable(AddressableReference.createIncompleteAddressableReference(commonName))
        }
    }

    /**
     * The reference is built with UNKNOWN_ADDRESSABLE only to reach its incompleteness check. The
     * stored objectType plays no part in this result.
     */
    val isIncompleteAddressable: Boolean
        get() = getAddressableReference(AddressableType.UNKNOWN_ADDRESSABLE).isIncompleteAddressable

    fun getAddressableReference(addressableType: AddressableType): AddressableReference {
        return AddressableReference(oid, addressableType, name)
    }

    /**
     * Unlike getAddressableReference, this takes the type from the stored objectType string, so it
     * reflects what the payload sent.
     */
    val addressableReference: AddressableReference
        get() = AddressableReference(oid, AddressableType.fromString(objectType), name)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other === null || javaClass != other.javaClass) return false
        val that = other as PushedAddressable
        return Objects.equals(name, that.name) && Objects.equals(oid, that.oid) && Objects.equals(objectType, that.objectType)
    }

    override fun hashCode(): Int {
        return Objects.hash(name, oid, objectType)
    }

    /**
     * objectType is left out of the text even though equals compares it.
     */
    override fun toString(): String {
        return "name=" +
                name +
                ", oid=" +
                oid +
                "]"
    }
}
