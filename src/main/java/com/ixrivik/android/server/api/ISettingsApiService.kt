/*
 * Declares the Retrofit requests for the user's phone and presence settings. Most settings come in
 * pairs, a GET that decodes a small SettingsModel wrapper and a PUT of the new value as the
 * request body, which reports only completion; phone settings instead change through a
 * PatchDocument.
 */
package com.ixrivik.android.server.api

import com.ixrivik.android.server.model.SettingsModel
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.model.CallStrategyModel
import com.ixrivik.restclient.model.PhoneCallConfirmation
import com.ixrivik.restclient.model.UserStatus
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

internal interface ISettingsApiService {
    @GET("me/device/call_strategy")
    fun getCallStrategy(): Single<SettingsModel.StringData>

    @PUT("me/device/call_strategy")
    fun setCallStrategy(@Body value: CallStrategyModel): Completable

    /**
     * Sends the PhoneCallConfirmation object as the body; the related wait-until-confirmed flag is
     * a separate Boolean setting below.
     */
    @POST("me/device/confirm_call")
    fun sendConfirmPhoneCall(@Body phoneCallConfirmation: PhoneCallConfirmation): Completable

    @GET("me/device/wait_until_call_confirmed")
    fun getWaitForCallConfirmation(): Single<SettingsModel.BooleanData>

    /**
     * The bare Boolean is the whole body, as with setDoNotDisturb.
     */
    @PUT("me/device/wait_until_call_confirmed")
    fun putWaitForCallConfirmation(@Body payload: Boolean): Completable

    @GET("me/phone/caller_id")
    fun getCallerID(): Single<SettingsModel.StringData>


    /**
     * The caller ID goes as a bare string body, as does the text of setIxrivikMessage.
     */
    @PUT("me/phone/caller_id")
    fun setCallerID(@Body value: String): Completable

    @GET("me/phone/caller_id_list")
    fun getCallerIDList(): Single<SettingsModel.StringListData>

    @GET("me/pbx_caller_id")
    fun getPBXCaller(): Single<SettingsModel.StringData>

    @GET("me/capabilities")
    fun getCapabilities(): Single<SettingsModel.CapabilitiesData>

    @GET("me/status")
    fun getUserStatus(): Single<SettingsModel.StatusData>

    @PUT("me/status")
    fun setUserStatus(@Body value: UserStatus): Completable

    @GET("me/device/do_not_disturb")
    fun getDoNotDisturb(): Single<SettingsModel.BooleanData>

    @PUT("me/device/do_not_disturb")
    fun setDoNotDisturb(@Body payload: Boolean): Completable

    @PUT("me/message")
    fun setIxrivikMessage(@Body value: String): Completable

    /**
     * name is required and order_by defaults to "mru", giving phonelines?name=x&order_by=mru for
     * name = "x".
     */
    @GET("phonelines")
    fun getPhoneLines(@Query("name") name: String,
                      @Query("order_by") order_by: String = "mru"): Single<SettingsModel.GetPhoneLinesResponse>

    @GET("me/phone/settings")
    fun getPhoneSettings(): Single<SettingsModel.PhoneSettingsData>

    /**
     * Patches me/phone/settings, the resource getPhoneSettings reads; no line oid is part of the
     * path.
     */
    @PATCH("me/phone/settings")
    fun patchPhoneLine(@Body value: PatchDocument): Completable

    @GET("me/presence")
    fun getUserPresence(): Single<SettingsModel.PresenceData>

    @GET("me/device/sip_info")
    fun getSipInfo(): Single<SettingsModel.SIPInfoData>

}
