/*
 * Declares the Retrofit requests for the session lifecycle: reading the server version, logging in
 * and renewing the login, registering and unregistering the device, reading user info and logging
 * out.
 */
package com.ixrivik.android.server.api

import com.ixrivik.android.model.dto.IxrivikVersion
import com.ixrivik.android.server.model.LoginRequestPayload
import com.ixrivik.android.server.model.LoginResponsePayload
import com.ixrivik.android.server.model.RegisterDeviceRequestPayload
import com.ixrivik.android.server.model.UserInfoModel
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Low level HTTP calls to authenticate against the IxrivikServer.
 */
internal interface IAuthApiService {
    @GET("server/version")
    fun getServerVersion(): Single<IxrivikVersion>

    @POST("me/login")
    fun login(@Body payload: LoginRequestPayload): Single<LoginResponsePayload>

    /**
     * The string is the whole request body, and the reply has the same LoginResponsePayload type
     * as login, so both results can be handled the same way.
     */
    @POST("me/renew")
    fun refreshToken(@Body value: String): Single<LoginResponsePayload>

    @POST("me/logout")
    fun logout(): Completable

    @POST("me/device/register")
    fun registerDevice(@Body payload: RegisterDeviceRequestPayload): Completable

    @POST("me/device/unregister")
    fun unregisterDevice(): Completable

    @GET("me/info")
    fun getUserInfo(): Single<UserInfoModel>

}
