/*
 * A thin layer over IAuthApiService. It subscribes every call on the io scheduler and leaves the
 * observer thread to the caller. Only login adds its own step: it checks the reply before passing
 * it on, and uses the same error type as network failures.
 */
package com.ixrivik.android.server.service

import com.ixrivik.android.model.dto.IxrivikVersion
import com.ixrivik.android.model.dto.LoginCredentials
import com.ixrivik.android.server.BaseApiService
import com.ixrivik.android.server.api.IAuthApiService
import com.ixrivik.android.server.model.LoginRequestPayload
import com.ixrivik.android.server.model.LoginResponsePayload
import com.ixrivik.android.server.model.RegisterDeviceRequestPayload
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.UserInfoModel
import com.ixrivik.restclient.validation.ValidationException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Login, token renewal, device registration and user info, each subscribed on the io scheduler.
 */
class AuthApiService internal constructor(private val api: IAuthApiService) : BaseApiService() {

    /**
     * Only subscribeOn is set, so results arrive on an io thread unless the caller adds observeOn.
     */
    fun getServerVersion(): Single<IxrivikVersion> =
            api.getServerVersion()
                    .subscribeOn(Schedulers.io())

    /**
     * A reply whose token is missing or valid for less than three weeks fails as a
     * RetrofitException caused by the ValidationException, which isTokenDurationNotValid reads.
     */
    fun login(loginCredentials: LoginCredentials): Single<LoginResponsePayload> =
            api.login(LoginRequestPayload(
                    username = loginCredentials.username,
                    password = loginCredentials.password,
                    userSpace = loginCredentials.userSpace.orEmpty(),
                    database = loginCredentials.database,
                    hostname = loginCredentials.hostname))
                    .subscribeOn(Schedulers.io())
                    .map(::validated)

    /**
     * Unlike login, the renewed payload is returned without validation.
     */
    fun refreshToken(renewalToken: String): Single<LoginResponsePayload> =
            api.refreshToken(renewalToken)
                    .subscribeOn(Schedulers.io())

    /**
     * Completes with no value. Errors reach the subscriber already wrapped by the Retrofit call
     * adapter.
     */
    fun registerDevice(payload: RegisterDeviceRequestPayload): Completable =
            api.registerDevice(payload)
                    .subscribeOn(Schedulers.io())

    fun unregisterDevice(): Completable =
            api.unregisterDevice()
                    .subscribeOn(Schedulers.io())

    fun getUserInfo(): Single<UserInfoModel> =
            api.getUserInfo()
                    .subscribeOn(Schedulers.io())

    fun logout(): Completable =
            api.logout()
                    .subscribeOn(Schedulers.io())

    /**
     * This runs in map after the reply arrives, so a validation failure ends the Single like any
     * other error.
     */
    private fun validated(payload: LoginResponsePayload): LoginResponsePayload {
        try {
            payload.validate()
        } catch (e: ValidationException) {
            // Wrapping the failure lets subscribers handle one error type, the same one the call
            // adapter produces for HTTP and network errors.
            throw RetrofitException(e)
        }
        return payload
    }
}
