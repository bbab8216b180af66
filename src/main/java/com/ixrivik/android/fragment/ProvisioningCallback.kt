package com.ixrivik.android.fragment

import com.ixrivik.android.interfaces.ProvisioningLoginCallback
import com.ixrivik.android.preferences.IxrivikPreferences
import org.json.JSONException
import java.text.ParseException

/**
 * This callback handles the response of the provisioning call and continues on the ui thread.
 */
class ProvisioningCallback(val fragment: LoginFragment) : ProvisioningLoginCallback {

    @Throws(IxrivikPreferences.InvalidPhoneNumberException::class, ParseException::class, JSONException::class)
    override fun onResponse(json: String, number : String) {
        // Runs on the calling thread; exceptions from parsing escape to the caller before anything
        // is posted to the UI thread.
        val parameters = fragment.handleProvisioningCallResponse(json, number)
        // If the fragment is no longer attached to an activity, the response is dropped and
        // nothing is saved.
        fragment.activity?.runOnUiThread(ProvisioningResponseRunnable(this, parameters, number))
    }

}
