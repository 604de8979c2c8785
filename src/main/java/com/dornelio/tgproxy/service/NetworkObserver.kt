package com.dornelio.tgproxy.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger

/**
 * Follows the default network for the proxy service and tells the proxy server whether it is on a
 * mobile network (or forced to act as one) and whether the screen is on.
 */
class NetworkObserver(private val service: ProxyForegroundService) {
    private val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Volatile
    var currentNetworkTypeName: String? = null
        private set

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = refreshNetworkProfile()
        override fun onLost(network: Network) = refreshNetworkProfile()
    }

    fun start() {
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            AppLogger.w("ProxyForegroundService", "Network callback unavailable: ${e.message}")
        }
        refreshNetworkProfile()
    }

    fun stop() {
        try {
            cm.unregisterNetworkCallback(callback)
        } catch (e: Exception) {}
    }

    fun refreshNetworkProfile() {
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val app = DornelioApplication.instance
        val type = when {
            app.prefsManager.isForceMobileModeEnabled -> "Mobile (forced)"
            caps == null -> "None"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Other"
        }
        currentNetworkTypeName = type
        app.proxyServer.setNetworkInterface(
            type.contains("Mobile", ignoreCase = true) || type.contains("Cellular", ignoreCase = true),
            service.isScreenOn
        )
    }
}
