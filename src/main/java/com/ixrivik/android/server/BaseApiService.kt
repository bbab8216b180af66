package com.ixrivik.android.server

import org.koin.core.component.KoinComponent

/**
 * Base of the services that wrap the Retrofit API interfaces; as KoinComponents they can inject
 * what they need beside their API.
 */
abstract class BaseApiService : KoinComponent
