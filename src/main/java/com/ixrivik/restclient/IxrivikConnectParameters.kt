/*
 * Carries the hosts, port, database, tenant, REST base, API version, token and timeouts for a
 * connection, as a serializable, validateable value. copy builds a separate instance with the same
 * fields.
 */
package com.ixrivik.restclient

import com.ixrivik.restclient.validation.Validateable
import java.io.Serializable

class IxrivikConnectParameters @JvmOverloads constructor(
    var webHost: String?,
    var webPort: Int,
    var ixrivikHost: String?,
    var database: String?,
    var tenant: String?,
    var restBase: String?,
    var apiVersion: String?,
    var authToken: String?,
    var connectTimeout: Int,
    var socketTimeout: Int
) : Serializable, Validateable {

    /**
     * Java callers read this flag through shouldCompress() instead of getShouldCompress().
     */
    @get:JvmName("shouldCompress")
    var shouldCompress =
        false

    companion object {

        const val NO_PORT_NUMBER = 0

        fun copy(xcp: IxrivikConnectParameters): IxrivikConnectParameters = IxrivikConnectParameters(
            xcp.webHost, xcp.webPort, xcp.ixrivikHost,
            xcp.database, xcp.tenant, xcp.restBase,
            xcp.apiVersion, xcp.authToken, xcp.connectTimeout, xcp.socketTimeout
        ).apply {
            // shouldCompress is not a constructor parameter, so copy sets it here, or the copy
            // would reset it to false.
            this.shouldCompress = xcp.shouldCompress
        }
    }
}
