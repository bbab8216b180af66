/*
 * Sends JSON POST requests asynchronously to a fixed provisioning SMS-code endpoint through one
 * shared OkHttpClient. The client is rebuilt at object initialisation with the connect timeout
 * from the injected preferences. Because of that, the first use of the object reads those
 * preferences.
 */
package com.ixrivik.android.apicall

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.ixrivik.android.preferences.IxrivikPreferences
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object LoginProvisioningRequest : KoinComponent{

    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    private const val COMMUNITY_IXRIVIK_BASE = "https://community.example"

    private const val COMMUNITY_IXRIVIK_SUFFIX = "/provisioning-service/api/v1/sms-code/"

    private val prefs: IxrivikPreferences by inject()

    /**
     * Internal and mutable, so code in the same module can replace the client after init.
     */
    internal var client: OkHttpClient = OkHttpClient()

    init {
        client = OkHttpClient().newBuilder().connectTimeout(prefs.connectTimeout.toLong(), TimeUnit.MILLISECONDS).build()
    }

    fun provisioningPost(suffix: String, json: String, callback: Callback): Call {
        // The suffix follows the path's trailing slash, so "verify" ends the URL with
        // "/sms-code/verify".
        val url = "${COMMUNITY_IXRIVIK_BASE}${COMMUNITY_IXRIVIK_SUFFIX}$suffix"
        val body = json.toRequestBody(JSON)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()
        val call = client.newCall(request)
        FirebasePerfOkHttpClient.enqueue(call, callback)
        // The call is returned so callers can cancel it; results arrive only through the callback.
        return call
    }


}
