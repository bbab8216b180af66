/*
 * Builds the client error for a request that failed with no network, and records it as soon as it
 * is constructed. The background flag is a snapshot of MainActivity.isPaused taken at
 * construction, not a live value.
 */
package com.ixrivik.android.model

import android.content.Context
import com.ixrivik.android.R
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.util.MyBuildConfig
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.core.ClientErrorCode
import com.ixrivik.restclient.core.HATEOASLink
import com.ixrivik.restclient.model.response.ClientErrorResponse
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NoNetworkConnectionErrorResponse(context: Context, val link: HATEOASLink, val location: Int) : ClientErrorResponse(
    ClientErrorCode.NO_NETWORK_CONNECTION,
    context.getString (R.string.error_message_no_network_connection)
), KoinComponent {

    val ixrivikAnalytics: IxrivikAnalytics by inject()

    private val wasThrownWhenAppInBackground = MainActivity.isPaused

    private val TAG = Log.getTag(NoNetworkConnectionErrorResponse::class.java.simpleName, Log.Cat.API)
    private val EXCEPTION_HANDLER = ExceptionHandler(TAG)

    /**
     * Runs after the fields above, so TAG and EXCEPTION_HANDLER already exist; non-release builds
     * also report the error, and every build sends the analytics event, which needs Koin to be
     * started.
     */
    init {
        if (!MyBuildConfig.isRelease()) {
            EXCEPTION_HANDLER.logAndReport(toString() + " wasThrownWhenAppInBackground = " + wasThrownWhenAppInBackground)
        }

        ixrivikAnalytics.logHttpCallFailedDueToNoNetworkConnection(this)
    }

    fun wasThrownWhenAppInBackground(): Boolean {
        return wasThrownWhenAppInBackground
    }
}
