/*
 * Builds the app's Koin dependency graph. One module lists app-wide helpers, preferences, call and
 * chat handlers and the PortSip SDK; two more wrap separate declaration blocks. Half of the
 * entries take only a Context, one takes another entry of this module, and the rest take nothing.
 * resetModules unloads and reloads this module with five others, so each later lookup builds its
 * objects again from scratch.
 */
package com.ixrivik.android.service

import com.portsip.PortSipSdk
import com.ixrivik.android.avatar.AvatarDataSource
import com.ixrivik.android.dialer.CallAudioHandler
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.dialer.LegacyCallAudioHandler
import com.ixrivik.android.navigation.NavigationManager
import com.ixrivik.android.navigation.StartAddressableOverviewHandler
import com.ixrivik.android.navigation.StartCalendarHandler
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.navigation.StartChatHandler
import com.ixrivik.android.navigation.StartSmsHandler
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.MePrefs
import com.ixrivik.android.preferences.NotificationPrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.timer.IxrivikContactResetTimer
import com.ixrivik.android.util.AddressableCapabilitiesUtil
import com.ixrivik.android.util.CalendarAppointmentUtil
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.CameraImageUtils
import com.ixrivik.android.util.EmailBodyComposer
import com.ixrivik.android.util.ExitDetector
import com.ixrivik.android.util.ExternalAppOpener
import com.ixrivik.android.util.IntentHandler
import com.ixrivik.android.util.LangUtils
import com.ixrivik.android.util.Network
import com.ixrivik.android.util.PermissionRequester
import com.ixrivik.android.util.RequestPermissionResultHandler
import com.ixrivik.android.util.Res
import com.ixrivik.android.util.SoftKeyboard
import com.ixrivik.android.util.SpeechHandler
import com.ixrivik.android.util.VersionUtil
import com.ixrivik.android.util.WakeLockHandler
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.communication.ChatHandler
import com.ixrivik.android.util.communication.CommunicationStatusUtil
import com.ixrivik.android.util.communication.IncomingChatHandler
import com.ixrivik.android.util.communication.RunningCallsMonitor
import com.ixrivik.android.util.communication.SmsHandler
import com.ixrivik.android.util.communication.IxrivikAccountManager
import com.ixrivik.android.util.communication.IxrivikContactManager
import com.ixrivik.android.util.communication.IxrivikDialerManager
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.conversion.UriFormatter
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.display.Animation
import com.ixrivik.android.util.display.DisplayUtil
import com.ixrivik.android.util.display.OrientationUtil
import com.ixrivik.android.util.display.RecurrenceLabelUtil
import com.ixrivik.android.util.display.StatusIconUtil
import com.ixrivik.android.util.logging.PushMessageLogger
import com.ixrivik.android.util.media.CallConfirmationToggle
import com.ixrivik.android.util.media.DoNotDisturbToggle
import com.ixrivik.android.util.media.VibrationController
import com.ixrivik.android.util.media.VolumeController
import com.ixrivik.android.util.publisher.AppEventPublisher
import com.ixrivik.android.util.storage.IxrivikStorage
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import com.ixrivik.android.view.util.RunningCallViewUtil
import com.ixrivik.android.wrapper.FirebaseAnalyticsWrapper
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.dsl.module

/**
 * Koin module for the app's shared objects. Every entry except the last is a single, so Koin
 * builds it once, on first lookup, and returns that instance afterwards. Lookups are lazy, so the
 * order of the lines does not matter.
 */
val ixrivikModule = module {
    // Each `context = get()` asks Koin for the registered Context when the entry is first
    // requested, not when the module is declared. If no Context was provided to Koin, that first
    // lookup throws, even though this module loaded without error.
    single { IxrivikPreferences(context = get()) }
    single { Me() }
    single { CallScreenHandler() }
    single { ClearDataJobService() }
    single { RunningCallJobService() }
    // CallManager and both audio handlers below are separate singles. Both audio handlers can
    // therefore exist at the same time, each with its own Context reference, and neither depends
    // on the other here.
    single { CallManager(context = get()) }
    single { CallAudioHandler(context = get()) }
    single { LegacyCallAudioHandler(context = get()) }
    single { StartAddressableOverviewHandler() }
    single { StartCalendarHandler() }
    single { StartCallHandler() }
    single { StartChatHandler() }
    single { StartSmsHandler() }
    single { IntentHandler() }
    single { AddressableCapabilitiesUtil() }
    single { IxrivikDialerManager(context = get()) }
    single { SpeechHandler() }
    single { CalendarAppointmentUtil() }
    single { CameraImageUtils() }
    single { ExternalAppOpener(context = get()) }
    single { EmailBodyComposer(context = get()) }
    single { ExitDetector() }
    single { LangUtils() }
    single { PermissionRequester() }
    single { RequestPermissionResultHandler() }
    single { IxrivikNotifications(context = get()) }
    single { SoftKeyboard() }
    // This wrapper is also the dependency of IxrivikContactResetTimer below. Both resolve to one
    // instance for as long as the module stays loaded.
    single { TelephonyManagerWrapper(context = get()) }
    single { IxrivikStorage(context = get()) }
    single { IxrivikContactManager(context = get()) }
    single { IxrivikAccountManager(context = get()) }
    single { ChatHandler(context = get()) }
    single { CommunicationStatusUtil() }
    single { IncomingChatHandler() }
    single { SmsHandler(context = get()) }
    single { Animation() }
    single { OrientationUtil() }
    single { RecurrenceLabelUtil() }
    single { PushMessageLogger(context = get()) }
    single { CallConfirmationToggle(context = get()) }
    single { DoNotDisturbToggle(context = get()) }
    single { MePrefs(context = get()) }
    single { NotificationPrefs(context = get()) }
    single { VersionPrefs(context = get()) }
    single { RunningCallViewUtil() }
    single { FirebaseAnalyticsWrapper(context = get()) }
    single { IxrivikAnalytics() }
    single { AvatarDataSource(context = get()) }
    single { NavigationManager() }
    single { VersionUtil() }
    single { DisplayUtil(context = get()) }
    single { VolumeController(context = get()) }
    single { VibrationController(context = get()) }
    single { StatusIconUtil(context = get()) }
    single { UriFormatter(context = get()) }
    single { StringFormatter(context = get()) }
    single { RunningCallsMonitor(context = get()) }
    single { Network() }
    single { Res(context = get()) }
    // The only entry built from another entry of this module. `get()` resolves the
    // TelephonyManagerWrapper single, so the timer and every other consumer share that wrapper. If
    // the wrapper were changed to a factory, the timer would get its own copy.
    single { IxrivikContactResetTimer(telephonyManagerWrapper = get()) }
    single { AppEventPublisher() }
    // A single, so the whole app talks to one SDK object. A reset replaces it for later lookups
    // only: any object that already holds the old instance keeps using it.
    single { PortSipSdk() }
    single { WakeLockHandler(context = get()) }
    // A factory rather than a single. Every `get()` constructs a new CapabilityPrefs with the
    // current Context, so two callers never share one object. Any state kept in an instance is
    // lost once that caller drops it.
    factory { CapabilityPrefs(context = get()) }
}

/**
 * Retrofit with its factory, and the auth API with its service.
 */
val authModule = module(moduleDeclaration = AuthModuleBlock)

/**
 * Every API service is created from the shared Retrofit instance.
 */
val apiModule = module(moduleDeclaration = ApiModuleBlock)

/**
 * Koin caches each `single` instance per loaded definition, so unloading and reloading every
 * module drops all cached singletons. The next `get()` call rebuilds them, for example the
 * Retrofit-backed API services with the connect parameters saved since.
 */
fun resetModules() {
    // Unloading comes first because it discards the cached instances. The load that follows only
    // registers the definitions again and builds nothing until the next lookup. Calling only the
    // load would leave the old instances in place.
    unloadKoinModules(listOf(authModule, apiModule, repoModule, serviceModule, viewModelModule, ixrivikModule))
    // This list must name the same modules as the unload above. A module that is unloaded but left
    // out here would stay unregistered, and every later `get()` of its types would fail.
    loadKoinModules(listOf(authModule, apiModule, repoModule, serviceModule, viewModelModule, ixrivikModule))
}
