/*
 * Assembles PushedPhoneCallAddressable values from push bundles. Each embedded addressable is
 * decoded by PushedAddressableReader, and the number string is wrapped in PhoneNumber. Two legacy
 * overloads read the same keys, "addressable", "callee" and "callingNumber", one from a Bundle and
 * one from a PersistableBundle. The third method reads the newer keys and adds the phone line.
 */
package com.ixrivik.android.pushmessages

import android.content.Context
import android.os.Bundle
import android.os.PersistableBundle
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.PushedPhoneCallAddressable

class PushedPhoneCallAddressableReader {
    fun getPushedPhoneCallAddressableLegacy(context: Context, pushMessageBundle: Bundle) : PushedPhoneCallAddressable {
        val addressable = PushedAddressableReader().getPushedAddressable(pushMessageBundle)
        val callee = PushedAddressableReader().getPushedCallee(pushMessageBundle)
        // A push without callingNumber gives PhoneNumber(""), and missing addressable or callee
        // keys give incomplete addressables.
        val callingNumber = pushMessageBundle.getString("callingNumber", "")
        val number = PhoneNumber(callingNumber)

        return PushedPhoneCallAddressable(
            context,
            addressable,
            callee,
            number
        )
    }

    fun getPushedPhoneCallAddressableLegacy(context: Context, pushMessageBundle: PersistableBundle) : PushedPhoneCallAddressable {
        val addressable = PushedAddressableReader().getPushedAddressable(pushMessageBundle,"addressable")
        // PushedAddressableReader has no dedicated callee getter for PersistableBundle, so the
        // keys are passed explicitly, mirroring the Bundle overload.
        val callee = PushedAddressableReader().getPushedAddressable(pushMessageBundle,"callee")
        val callingNumber = pushMessageBundle.getString("callingNumber", "")
        val number = PhoneNumber(callingNumber)

        return PushedPhoneCallAddressable(
            context,
            addressable,
            callee,
            number
        )
    }

    fun getPushedPhoneCallAddressable(context: Context, pushMessageBundle: PersistableBundle) : PushedPhoneCallAddressable {
        val remoteAddressable = PushedAddressableReader().getPushedAddressable(pushMessageBundle,"remoteAddressable")
        val localAddressable = PushedAddressableReader().getPushedAddressable(pushMessageBundle,"localAddressable")
        // The phone line arrives as an addressable JSON string and is decoded the same way as the
        // two parties.
        val phoneLine = PushedAddressableReader().getPushedAddressable(pushMessageBundle,"phoneLine")

        val number = pushMessageBundle.getString("number", "")

        val phoneNumber = PhoneNumber(number)

        return PushedPhoneCallAddressable(
            context,
            remoteAddressable,
            localAddressable,
            phoneNumber,
            phoneLine
        )
    }
}
