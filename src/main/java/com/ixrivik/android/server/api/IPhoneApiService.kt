/*
 * Declares the Retrofit requests for device calls: listing running calls and callers,
 * transferring, and dialing a number by call back or call through.
 */
package com.ixrivik.android.server.api

import com.ixrivik.android.server.model.SettingsModel
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

internal interface IPhoneApiService {

    /**
     * Both this and getRunningCalls GET the same path and differ only in the type the reply is
     * decoded into.
     */
    @GET("me/device/calls")
    fun getRunningCallsLegacy(): Single<SettingsModel.GetCallsResponseLegacy>


    @GET("me/device/calls")
    fun getRunningCalls(): Single<SettingsModel.GetCallsResponse>

    @POST("me/device/calls/transfer")
    fun transfer(): Completable

    @POST("me/device/pbx_call")
    fun callBackDialer(@Body number: String): Completable

    @POST("me/device/call_through")
    fun callThroughDialer(@Body number: String): Single<SettingsModel.CallThroughData>

    @GET("me/device/callers")
    fun getCallersInfo(): Single<SettingsModel.GetCallersResponse>

}
