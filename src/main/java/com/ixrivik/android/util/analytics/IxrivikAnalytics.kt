/*
 * Sends app telemetry to Firebase Analytics through an injected wrapper. Each public helper builds
 * a Bundle of label and value pairs and passes it to the two-argument logEvent, which forwards it
 * to the wrapper and writes the same event and bundle to the file log. Some helpers filter or sort
 * their input first: push delays are grouped into buckets or dropped outside the informative
 * window, HTTP timings are checked for validity, and version numbers are sent only when the
 * preferences allow it. The Koin-injected preferences and wrapper are resolved lazily, the first
 * time they are used.
 */
package com.ixrivik.android.util.analytics

import android.app.Activity
import android.os.Bundle

import com.bosphere.filelogger.FL
import com.ixrivik.android.apicall.util.ErrorCategory
import com.ixrivik.android.model.NoNetworkConnectionErrorResponse
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.util.communication.IxrivikContactManager
import com.ixrivik.android.wrapper.FirebaseAnalyticsWrapper
import com.ixrivik.restclient.RestResponse
import com.ixrivik.restclient.IxrivikConnectParameters
import com.ixrivik.restclient.model.PhoneCallConfirmation

import java.util.concurrent.TimeUnit

import okhttp3.Response

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class IxrivikAnalytics : KoinComponent {

	val ixrivikPrefs by inject<IxrivikPreferences>()
	val versionPrefs by inject<VersionPrefs>()
	val wrapper by inject<FirebaseAnalyticsWrapper>()

	/**
	 * These bounds are -10000 ms and 3540000 ms. They define the half-open window [MIN, MAX)
	 * shared by logPushMessageDelay and logPhoneCallConfirmationUpToApiCall.
	 */
	val MIN_INFORMATIVE_PUSH_DELAY = TimeUnit.SECONDS.toMillis(-10)
	val MAX_INFORMATIVE_PUSH_DELAY = TimeUnit.MINUTES.toMillis(59)

	fun logScreenView(activity: Activity, screen: AnalyticsScreen, screenClassOverride: String?) {
		wrapper.firebaseAnalytics.setCurrentScreen(activity, screen.value, screenClassOverride)
	}

	/**
	 * The label is written only when both label and value are present; otherwise the event is sent
	 * with an empty bundle.
	 */
	fun logEvent(event: AnalyticsEvent, label: AnalyticsLabel?, value: AnalyticsValue?) {
		val bundle = Bundle()
		if (label != null && value != null) {
			bundle.putString(label.value, value.value)
		}
		logEvent(event, bundle)
	}

	/**
	 * The bundle is built only for a non-null event, and the Int is stored under the label's key.
	 */
	fun logEvent(event: AnalyticsEvent?, label: AnalyticsLabel, value: Int) {
		var bundle: Bundle? = null
		if (event != null) {
			bundle = Bundle()
			bundle.putInt(label.value, value)
		}
		logEvent(event, bundle)
	}

	fun logEvent(event: AnalyticsEvent?, label: AnalyticsLabel, value: Boolean) {
		var bundle: Bundle? = null
		if (event != null) {
			bundle = Bundle()
			// The Boolean is stored as an Int produced by AnalyticsValue.fromBoolean, not as a
			// Bundle boolean.
			bundle.putInt(label.value, AnalyticsValue.fromBoolean(value))
		}
		logEvent(event, bundle)
	}

	/**
	 * A null value leaves the bundle null, just as a null event does.
	 */
	fun logEvent(event: AnalyticsEvent?, label: AnalyticsLabel, value: String?) {
		var bundle: Bundle? = null
		if (event != null && value != null) {
			bundle = Bundle()
			bundle.putString(label.value, value)
		}
		logEvent(event, bundle)
	}

	@JvmOverloads
	fun logEvent(event: AnalyticsEvent?, params: Bundle? = Bundle()) {
		wrapper.logEvent(event!!.value, params!!)
		FL.d(event!!.value.toString() + "\n" + params!!.toString() + "\n")
	}

	/**
	 * The oid is passed straight to setUserId.
	 */
	fun identifyUser(oid: String?) {
		wrapper.firebaseAnalytics.setUserId(oid)
	}

	fun trackLoginEvent(xcp: IxrivikConnectParameters) {
		val webHost = xcp.webHost!!
		val tenant = xcp.tenant
		val bundle = Bundle()

		// Split the web host into host name and port number:
		val webhostExploded = webHost.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
		if (webhostExploded.size > 0) {
			val hostname = webhostExploded[0]
			if (hostname.isNotEmpty()) {
				bundle.putString(AnalyticsLabel.HOST_NAME.value, hostname)
			}
			if (webhostExploded.size > 1) {
				var portnumber: String? = webhostExploded[1]
				// If by any chance the port in the web host is written like this: 'us:7789', the split
				// will reveal "us" as the second item instead of the port. Adjust if necessary:
				try {
					Integer.valueOf(portnumber!!)
				} catch (ex: Exception) {
					// For "h:us:7789" the second piece "us" fails to parse, so the third piece
					// "7789" is tried instead. If there is no third piece, no port is logged.
					portnumber = if (webhostExploded.size > 2) webhostExploded[2] else null
				}
				if (portnumber != null && portnumber!!.isNotEmpty()) {
					try {
						// A piece that still fails to parse is skipped silently, and the event is
						// logged without a port.
						bundle.putInt(AnalyticsLabel.PORT_NUMBER.value, Integer.valueOf(portnumber!!))
					} catch (ex: Exception) {
					}

				}
			}
		} else if (webHost.isNotEmpty()) {
			bundle.putString(AnalyticsLabel.HOST_NAME.value, webHost)
		}

		if (tenant != null && tenant.isNotEmpty()) {
			bundle.putString(AnalyticsLabel.TENANT.value, tenant)
		}
		logEvent(AnalyticsEvent.LOGIN, bundle)
	}

	/**
	 * Buckets, traced: 60000 gives LONG, 5000 gives SHORT, 0 gives SHORT, -10000 gives
	 * NEGATIVE_SHORT (the lower bound is inclusive), -10001 gives NEGATIVE_LONG, and 3540000 gives
	 * VERY_LONG.
	 */
	fun logPushMessageDelay(pushDelayMillis: Long) {
		val event: AnalyticsEvent
		if (pushDelayMillis >= MAX_INFORMATIVE_PUSH_DELAY) {
			event = AnalyticsEvent.PUSH_MESSAGE_DELAY_VERY_LONG
		} else if (pushDelayMillis >= TimeUnit.SECONDS.toMillis(10)) {
			event = AnalyticsEvent.PUSH_MESSAGE_DELAY_LONG
		} else if (pushDelayMillis >= 0) {
			event = AnalyticsEvent.PUSH_MESSAGE_DELAY_SHORT
		} else if (pushDelayMillis >= MIN_INFORMATIVE_PUSH_DELAY) {
			event = AnalyticsEvent.PUSH_MESSAGE_DELAY_NEGATIVE_SHORT
		} else {
			event = AnalyticsEvent.PUSH_MESSAGE_DELAY_NEGATIVE_LONG
		}

		logEvent(
			event, AnalyticsLabel.PUSH_MESSAGE_DELAY,
			pushDelayMillis.toInt()
		)
	}

	fun logPhoneCallConfirmationUpToApiCall(
		timeUpToApiCall: Long,
		dialConfirmation: PhoneCallConfirmation.DialConfirmation,
		result: IxrivikContactManager.IxrivikContactCreationResult,
		pushDelayMillis: Long
	) {
		// Delays are kept only inside [MIN, MAX): -10000 passes, while -10001 and 3540000 return
		// before anything is logged.
		if (pushDelayMillis < MIN_INFORMATIVE_PUSH_DELAY || pushDelayMillis >= MAX_INFORMATIVE_PUSH_DELAY) {
			// 	Only log push delays within the informative range:
			return
		}

		val bundle = Bundle()
		bundle.putLong(
			AnalyticsLabel.PUSH_MESSAGE_DELAY.value,
			pushDelayMillis
		)
		bundle.putLong(
			AnalyticsLabel.TOTAL_DURATION.value,
			timeUpToApiCall
		)
		bundle.putInt(
			AnalyticsLabel.DIAL_CONFIRMATION.value,
			getDialConfirmationBinary(dialConfirmation)
		)
		bundle.putString(
			AnalyticsLabel.IXRIVIK_CONTACT_CREATION_RESULT.value,
			result.toString()
		)

		logEvent(
			AnalyticsEvent.PHONE_CALL_CONFIRMATION_UP_TO_API_CALL,
			bundle
		)
	}

	fun logPhoneCallConfirmationTotal(totalTime: Long, success: Boolean) {
		val bundle = Bundle()
		bundle.putLong(AnalyticsLabel.TOTAL_DURATION.value, totalTime)
		bundle.putInt(AnalyticsLabel.SUCCESS.value, AnalyticsValue.fromBoolean(success))

		logEvent(AnalyticsEvent.PHONE_CALL_CONFIRMATION_TOTAL, bundle)
	}

	fun logPhoneCallConfirmationTooLate(pushDelayMillis: Long) {
		logEvent(AnalyticsEvent.PHONE_CALL_CONFIRMATION_TOO_LATE, AnalyticsLabel.PUSH_MESSAGE_DELAY, pushDelayMillis.toInt())
	}

	fun logPhoneCallConfirmationSettingToggled(isTurnedOn: Boolean) {
		logEvent(
			AnalyticsEvent.PHONE_CALL_CONFIRMATION_SETTING, AnalyticsLabel.BOOLEAN,
			AnalyticsValue.fromBoolean(isTurnedOn)
		)
	}

	/**
	 * ALLOW maps to 1, and every other confirmation maps to 0.
	 */
	private fun getDialConfirmationBinary(dialConfirmation: PhoneCallConfirmation.DialConfirmation): Int =
		if (dialConfirmation == PhoneCallConfirmation.DialConfirmation.ALLOW) {
			1
		} else {
			0
		}

	/**
	 * The call result is logged before any timeout event, so a timeout event is sent only
	 * alongside a logged HTTP_CALL. Both times must pass isInvalidTime.
	 */
	fun logHttpCall(restResponse: RestResponse, apiCallTime: Long, appCallTime: Long) {
		// Do not log invalid call times.
		if (isInvalidTime(apiCallTime, restResponse) || isInvalidTime(appCallTime, restResponse)) {
			return
		}
		logApiCallResult(restResponse, apiCallTime, appCallTime)
		if (ErrorCategory.`is`(ErrorCategory.TIME_OUT, restResponse)
			|| ErrorCategory.Companion.`is`(ErrorCategory.CONNECT_TIME_OUT, restResponse)
		) {
			logTimeOut(restResponse)
		}
	}

	private fun isInvalidTime(time: Long, restResponse: RestResponse): Boolean {
		// Call time of 0 for success is considered invalid.
		val isSuccess = restResponse.isOK
		// A time is rejected when it is negative or above 100000. Zero is rejected only for a
		// successful response: 0 passes for a failed call but fails for an OK one.
		return time < 0 || time > 100000 || isSuccess && time == 0L
	}

	private fun logApiCallResult(restResponse: RestResponse, apiCallTime: Long, appCallTime: Long) {
		val restLink = restResponse.link?.restLink
		val isSuccess = restResponse.isOK
		val responseCode = restResponse.responseCode

		val bundle = Bundle()
		bundle.putString(AnalyticsLabel.LINK.value, restLink?.name)
		bundle.putInt(AnalyticsLabel.RESPONSE_CODE.value, responseCode)
		bundle.putInt(AnalyticsLabel.SUCCESS.value, AnalyticsValue.fromBoolean(isSuccess))
		// Timings are recorded only for successful calls. FULL is the sum of the two parts, for
		// example API 120 plus APP 30 gives 150.
		if (isSuccess) {
			bundle.putLong(AnalyticsLabel.CALL_TIME_API.value, apiCallTime)
			bundle.putLong(AnalyticsLabel.CALL_TIME_APP.value, appCallTime)
			bundle.putLong(AnalyticsLabel.CALL_TIME_FULL.value, apiCallTime + appCallTime)
		}

		logEvent(AnalyticsEvent.HTTP_CALL, bundle)
	}

	/**
	 * This overload uses OkHttp's own timestamps and, unlike logHttpCall, applies no validity
	 * filter to the times.
	 */
	fun logApiCallResult(restResponse: Response) {
		val url = restResponse.request.url
		val isSuccess = restResponse.isSuccessful
		val responseCode = restResponse.code

		val bundle = Bundle()
		bundle.putString(AnalyticsLabel.LINK.value, url.toString())
		bundle.putInt(AnalyticsLabel.RESPONSE_CODE.value, responseCode)
		bundle.putInt(AnalyticsLabel.SUCCESS.value, AnalyticsValue.fromBoolean(isSuccess))

		val nowMillis = System.currentTimeMillis()
		if (isSuccess) {
			// API time runs from send to receipt, while APP time runs from response receipt to
			// now.
			bundle.putLong(AnalyticsLabel.CALL_TIME_API.value, restResponse.receivedResponseAtMillis - restResponse.sentRequestAtMillis)
			// Traced: sent at 1000, received at 1250, now 1300 gives API 250, APP 50 and FULL 300.
			bundle.putLong(AnalyticsLabel.CALL_TIME_APP.value, nowMillis - restResponse.receivedResponseAtMillis)
			bundle.putLong(AnalyticsLabel.CALL_TIME_FULL.value, nowMillis - restResponse.sentRequestAtMillis)
		}

		logEvent(AnalyticsEvent.HTTP_CALL, bundle)
	}

	private fun logTimeOut(restResponse: RestResponse) {
		val restLink = restResponse.link?.restLink
		// Kotlin's toString on a nullable receiver returns the text "null", so a missing link is
		// still logged as a string.
		logEvent(AnalyticsEvent.HTTP_CALL_TIME_OUT, AnalyticsLabel.LINK, restLink.toString())
	}

	fun logHttpCallFailedDueToNoNetworkConnection(errorResponse: NoNetworkConnectionErrorResponse) {
		val bundle = Bundle()
		// The name may be null, because the link's restLink is nullable.
		bundle.putString(AnalyticsLabel.LINK.value, errorResponse.link.restLink?.name)
		bundle.putInt(AnalyticsLabel.FAILED_AT_LOCATION.value, errorResponse.location)
		bundle.putInt(
			AnalyticsLabel.APP_IN_BACKGROUND.value,
			AnalyticsValue.fromBoolean(errorResponse.wasThrownWhenAppInBackground())
		)

		logEvent(AnalyticsEvent.HTTP_CALL_NO_NETWORK_CONNECTION, bundle)
	}

	/**
	 * The version event is sent only when shouldLogVersionNumber accepts the current app version.
	 */
	fun logVersionNumbers() {
		val appVersion = versionPrefs.appVersion

		if ( !ixrivikPrefs.shouldLogVersionNumber( appVersion ) ) {
			return
		}

		val apiVersion = versionPrefs.apiVersionFull
		val serverVersion = versionPrefs.serverVersionFull

		val bundle = Bundle()
		bundle.putString( AnalyticsLabel.VERSION_APP.value, appVersion )
		bundle.putString( AnalyticsLabel.VERSION_API.value, apiVersion )
		bundle.putString( AnalyticsLabel.VERSION_SERVER.value, serverVersion )

		logEvent( AnalyticsEvent.VERSION_NUMBERS, bundle )

		// The app version is recorded in the preferences only after the event has been passed to
		// logEvent.
		ixrivikPrefs.updateLastLoggedVersionNumber( appVersion )
	}
}
