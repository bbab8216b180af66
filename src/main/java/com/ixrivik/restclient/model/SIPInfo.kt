/*
 * Holds SIP account credentials and a server string of the form host or host:port, mapped from
 * JSON under the Gson names shown. Host and port are parsed from that string each time they are
 * read.
 */
package com.ixrivik.restclient.model

import com.bosphere.filelogger.FL
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SIPInfo(
    @SerializedName("userName") val userName: String,
    @SerializedName("password") val password: String,
    @SerializedName("sipserver") private val sipServer: String?
) : Serializable {

    /**
     * A blank or null server gives null. With a colon, the text before it is returned untrimmed,
     * so "pbx:5060" gives "pbx".
     */
    val hostname: String?
        get() = if (sipServer == null || sipServer.trim { it <= ' ' }.isEmpty()) null else if (sipServer.contains(":")) {
            val serverParts = sipServer.split(":").toTypedArray()
            if (serverParts.isNotEmpty()) serverParts[0] else null
        } else sipServer.trim { it <= ' ' }

    /**
     * Returns the default when the server is blank, has no colon, or has a part after the colon
     * that fails to parse, which is logged. " pbx: 5061 " gives 5061.
     */
    fun getportNumber(defaultPorNumber: Int): Int {
        //The port number was not set
        if (sipServer == null || sipServer.trim { it <= ' ' }.isEmpty() || !sipServer.contains(":")) return defaultPorNumber

        var res = defaultPorNumber
        try {
            val sipParts = sipServer.split(":").toTypedArray()
            if (sipParts.size > 1) res = sipParts[1].trim { it <= ' ' }.toInt()
        } catch (e: Exception) {
            FL.e("SIPInfo", "Error trying to retrieve port: " + e.message)
        }
        return res
    }
}
