/*
 * Koin modules that wire the app's object graph: a logger, OAuth, one Retrofit proxy per API
 * interface, the services built on those proxies, a shared view model and a phone-info repository.
 * Every definition is a single, so each type gets one shared instance, created lazily on first
 * lookup. Retrofit, Preferences and the phoneInfoApi type are not defined here, so they must
 * already be registered when these singles are first resolved. resetModules reloads the whole set.
 */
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
import org.koin.android.ext.koin.androidApplication
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.dsl.module
import retrofit2.Retrofit

val ixrivikModule = module {
    single { FileLogger }
}
val authModule = module {
    single<OAuthService> { OAuthServiceImpl() }
}
val apiModule = module {
    // Every API service is created from the shared Retrofit instance.
    single { get<Retrofit>().create(IAddressableApiService::class.java) }
    single { get<Retrofit>().create(IChatApiService::class.java) }
    single { get<Retrofit>().create(ICommunicationApiService::class.java) }
    single { get<Retrofit>().create(IEmailApiService::class.java) }
    single { get<Retrofit>().create(IFavouritesApiService::class.java) }
    single { get<Retrofit>().create(IPhoneApiService::class.java) }
    single { get<Retrofit>().create(ISettingsApiService::class.java) }
    single { get<Retrofit>().create(IToDoApiService::class.java) }
    single { get<Retrofit>().create(IWallboardApiService::class.java) }
}
val serviceModule = module {
    single { PushService() }

    single {
        CommunicationServiceKo(
            api = get<ICommunicationApiService>(),
            favouritesApi = get<IFavouritesApiService>(),
            phoneApi = get<IPhoneApiService>(),
            favouritesServiceKo = get(),
            push = get(),
            logger = get<FileLogger>()
        )
    }
    single { FavouritesServiceKo(get<IFavouritesApiService>(), get<ICommunicationApiService>()) }

    single { EmailServiceKo(api = get<IEmailApiService>()) }
    single { AddressableServiceKo(addressableApi = get<IAddressableApiService>()) }
    single { PhoneServiceKo(phoneApi = get<IPhoneApiService>(), settingsApi = get<ISettingsApiService>()) }
    single { ToDoServiceKo(api = get<IToDoApiService>()) }
    single { ChatServiceKo(api = get<IChatApiService>()) }
    single { SettingsServiceKo(settingsApi = get<ISettingsApiService>()) }
    single { WallboardServiceKo(wallboardApi= get<IWallboardApiService>())}
}
val viewModelModule = module {
    single {
        // The unnamed get() calls resolve by parameter type, so this view model shares the same
        // service singletons as every other consumer.
        val viewModel = ViewModel(
            phoneInfoRepositoryKo = get(),
            oAuthService = get(),
            phoneService = get(),
            addressableService = get(),
            communicationService = get(),
            emailService = get(),
            chatService = get(),
            settingsService = get(),
            todoService = get()
        )

        // initialize runs once, on first resolution, before the repository is attached as an
        // observer.
        viewModel.initialize()
        // This is the same repository single passed in as phoneInfoRepositoryKo above.
        viewModel.addObserver(get<PhoneInfoRepositoryKo>())

        viewModel
    }
}
val repoModule = module {
    single {
        PhoneInfoRepositoryKo(
            context = androidApplication(),
            preferences = get<Preferences>().pair,
            phoneInfoApi = get()
        )
    }
}

fun resetModules() {
    // Unloading drops the cached singletons, so after reloading, the next lookup builds fresh
    // instances and ViewModel.initialize runs again.
    unloadKoinModules(listOf(authModule, apiModule, repoModule, serviceModule, viewModelModule, ixrivikModule))
    loadKoinModules(listOf(authModule, apiModule, repoModule, serviceModule, viewModelModule, ixrivikModule))
}
