/*
 * Tracks which physical network carries the tunnel and pins it as the VpnService's single
 * underlying network. A physical network here is one with internet capability and no VPN
 * transport. start picks the current one and registers a callback. onAvailable and onLost switch
 * currentNetwork, reapply it and, on a real switch, call onNetworkMigrated with a counter that
 * rises by one per switch. stop unregisters the callback and drops the listener.
 */
package com.dornelio.tgproxy.service.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import com.dornelio.tgproxy.core.AppLogger

/**
 * Следит за физической сетью под VPN: задаёт underlying networks и сообщает о смене сети.
 */
class VpnNetworkBroker(context: Context, private val service: VpnService) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var currentNetwork: Network? = null
    /**
     * Lets a listener tell a newer switch from a stale one; it starts at 0, so the first reported
     * switch carries 1.
     */
    private var generation = 0L

    @Volatile
    var onNetworkMigrated: ((Network, Long) -> Unit)? = null

    fun start() {
        findActivePhysicalNetwork()?.let { applyUnderlyingNetworks(it); currentNetwork = it }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The first network seen is taken as is and is not reported as a migration. A
                // later one is taken only if the system now treats it as the active physical
                // network.
                if (network == currentNetwork) return
                if (currentNetwork != null && network != findActivePhysicalNetwork()) return
                val migrated = currentNetwork != null
                currentNetwork = network
                applyUnderlyingNetworks(network)
                if (migrated) onNetworkMigrated?.invoke(network, ++generation)
            }

            override fun onLost(network: Network) {
                if (network != currentNetwork) return
                // If no other physical network is left, currentNetwork keeps pointing at the lost
                // one and nothing is reported.
                val next = findActivePhysicalNetwork()?.takeIf { it != network } ?: return
                currentNetwork = next
                applyUnderlyingNetworks(next)
                onNetworkMigrated?.invoke(next, ++generation)
            }
        }
        // NOT_VPN keeps the callback from firing for this app's own tunnel.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // If registration throws, callback stays null, so stop has nothing to unregister.
        try {
            cm.registerNetworkCallback(request, cb)
            callback = cb
        } catch (e: Exception) {
            AppLogger.w("VpnNetworkBroker", "Не удалось подписаться на сеть: ${e.message}")
        }
    }

    fun stop() {
        callback?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        callback = null
        onNetworkMigrated = null
    }

    fun findActivePhysicalNetwork(): Network? {
        // Prefers the active network when it qualifies; otherwise takes the first qualifying entry
        // of allNetworks, or null.
        fun physical(n: Network?) = n?.let { cm.getNetworkCapabilities(it) }?.let {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } == true
        val active = cm.activeNetwork
        if (physical(active)) return active
        @Suppress("DEPRECATION")
        return cm.allNetworks.firstOrNull { physical(it) }
    }

    fun applyUnderlyingNetworks(network: Network) {
        service.setUnderlyingNetworks(arrayOf(network))
    }
}
