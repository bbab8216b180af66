/*
 * Koin module for repositories: it shares one AuthRepo built by AuthRepoProvider and one
 * SettingsRepo assembled from the settings API service and three preference stores.
 */
package com.ixrivik.android.service

import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.repository.AuthRepo
import com.ixrivik.android.repository.SettingsRepo
import com.ixrivik.android.server.service.SettingsApiService
import org.koin.dsl.module

internal val repoModule = module {
    // Koin resolves the six arguments by the constructor's parameter types.
    single<AuthRepo>(definition = AuthRepoProvider)
    // As a single, the repo is built on its first request and that instance is then reused.
    single<SettingsRepo> { SettingsRepo(get<SettingsApiService>(), get<IxrivikPreferences>(), get<VersionPrefs>(), get<CapabilityPrefs>()) }
}
