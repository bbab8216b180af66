package com.ixrivik.android.service

import com.ixrivik.android.server.api.IAddressableApiService
import com.ixrivik.android.server.api.IChatApiService
import com.ixrivik.android.server.api.ICommunicationApiService
import com.ixrivik.android.server.api.IEmailApiService
import com.ixrivik.android.server.api.IFavouritesApiService
import com.ixrivik.android.server.api.IPhoneApiService
import com.ixrivik.android.server.api.ISettingsApiService
import com.ixrivik.android.server.api.IToDoApiService
import com.ixrivik.android.server.api.IWallboardApiService

import org.koin.core.module.Module

import retrofit2.Retrofit

/**
 * Registers the Retrofit API services as Koin `single`s.
 */
internal val ApiModuleBlock: Module.() -> Unit = {
    single<IAddressableApiService> { get<Retrofit>().create(IAddressableApiService::class.java) }
    single<IChatApiService> { get<Retrofit>().create(IChatApiService::class.java) }
    single<ICommunicationApiService> { get<Retrofit>().create(ICommunicationApiService::class.java) }
    single<IEmailApiService> { get<Retrofit>().create(IEmailApiService::class.java) }
    single<IFavouritesApiService> { get<Retrofit>().create(IFavouritesApiService::class.java) }
    single<IPhoneApiService> { get<Retrofit>().create(IPhoneApiService::class.java) }
    single<ISettingsApiService> { get<Retrofit>().create(ISettingsApiService::class.java) }
    single<IToDoApiService> { get<Retrofit>().create(IToDoApiService::class.java) }
    single<IWallboardApiService> { get<Retrofit>().create(IWallboardApiService::class.java) }
}
