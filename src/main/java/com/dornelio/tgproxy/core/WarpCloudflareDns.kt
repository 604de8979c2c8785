package com.dornelio.tgproxy.core

import java.net.InetAddress
import okhttp3.Dns

/**
 * DNS resolver for WARP API requests: answers fixed addresses for
 * `api.cloudflareclient.com` and uses system DNS for every other host.
 */
object WarpCloudflareDns : Dns {
    private const val API_HOST = "api.cloudflareclient.com"

    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname.equals(API_HOST, ignoreCase = true)) {
            return listOf(
                InetAddress.getByAddress(API_HOST, byteArrayOf()),
                InetAddress.getByAddress(API_HOST, byteArrayOf()),
                InetAddress.getByAddress(API_HOST, byteArrayOf()),
                InetAddress.getByAddress(API_HOST, byteArrayOf()),
                InetAddress.getByAddress(API_HOST, byteArrayOf()),
                InetAddress.getByAddress(API_HOST, byteArrayOf()),
                InetAddress.getByAddress(API_HOST, byteArrayOf()),
                InetAddress.getByAddress(API_HOST, byteArrayOf()),
            )
        }
        // Fall back to system DNS for all other hosts.
        return try {
            Dns.SYSTEM.lookup(hostname)
        } catch (_: Exception) {
            emptyList()
        }
    }
}
