/*
 * Reads connectivity and wifi state on demand. The system services are fetched from the injected
 * Context on every access rather than held. Each query asks the platform afresh, so no result is
 * cached.
 */
package com.ixrivik.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The state of the device's network connection and wifi.
 */
class Network : KoinComponent {

    private val context: Context by inject()

    private val connectivityManager: ConnectivityManager
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val wifiManager: WifiManager
        get() = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun hasConnection(): Boolean = hasConnection(false)

    /**
     * @param orConnecting also count a connection that is still being set up.
     */
    @Suppress("DEPRECATION")
    fun hasConnection(orConnecting: Boolean): Boolean {
        // With no active network there is no connection, whichever flag is passed.
        val networkInfo = connectivityManager.activeNetworkInfo ?: return false
        return if (orConnecting) networkInfo.isConnectedOrConnecting else networkInfo.isConnected
    }

    val isWifiEnabled: Boolean
        get() = wifiManager.isWifiEnabled

    @Suppress("DEPRECATION")
    val isWifiConnectedOrConnecting: Boolean
        get() = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnectedOrConnecting == true

    /**
     * The SSID without quotes; Android gives "<unknown ssid>" when it may not be read.
     */
    @Suppress("DEPRECATION")
    val currentWifiNetworkName: String?
        get() = wifiManager.connectionInfo?.ssid?.removeSurrounding("\"")
}
