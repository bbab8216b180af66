/*
 * Registers the auth chain, where one RetrofitFactory yields Retrofit, which creates
 * IAuthApiService, which AuthApiService wraps.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.api.IAuthApiService
import com.ixrivik.android.server.retrofit.RetrofitFactory
import com.ixrivik.android.server.service.AuthApiService

import org.koin.core.module.Module

import retrofit2.Retrofit

/**
 * Retrofit is a factory binding, so each lookup re-reads the factory's retrofit.
 */
internal val AuthModuleBlock: Module.() -> Unit = {
    single<RetrofitFactory>(definition = AuthRetrofitFactoryProvider)
    factory<Retrofit>(definition = RetrofitProvider)
    single<IAuthApiService>(definition = AuthApiProvider)
    single<AuthApiService>(definition = AuthServiceProvider)
}
