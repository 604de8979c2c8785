package com.dornelio.tgproxy.service.cloudflare

import com.dornelio.tgproxy.core.AppLogger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CloudflareOAuthManager.startLocalServerBlock(): Boolean {
    if (isServerListening() && probeHealthCheck()) {
        AppLogger.i("CloudflareOAuth", "Local server is already running and healthy on port 8976, reusing socket")
        return true
    }
    // Tears down any previous server first, so stale sockets don't keep the port occupied during
    // the rebind.
    stopServerInternal()

    var attempts = 0
    val maxAttempts = 4
    while (attempts < maxAttempts) {
        attempts++
        val boundSockets = mutableListOf<ServerSocket>()
        try {
            // Обязательная привязка к IPv4 loopback (127.0.0.1)
            val ipv4Server = ServerSocket().also { boundSockets.add(it) }.apply {
                reuseAddress = true
                // An IPv4 bind error escapes to the outer catch and counts as a failed attempt. 50
                // is the accept backlog.
                bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50)
                soTimeout = 0 // Ожидание accept бесконечное
            }

            var ipv6Server: ServerSocket? = null
            try {
                // По возможности подцепляем также IPv6 ::1.
                ipv6Server = ServerSocket()
                ipv6Server.apply {
                    reuseAddress = true
                    bind(InetSocketAddress(InetAddress.getByName("::1"), PORT), 50)
                    soTimeout = 0
                }
                boundSockets.add(ipv6Server)
            } catch (e: Exception) {
                try { ipv6Server?.close() } catch (_: Exception) {}
                AppLogger.d("CloudflareOAuth", "IPv6 loopback bind bypassed (${e.message}), IPv4 active")
            }

            // The list is replaced in one synchronized step, so code locking on this manager never
            // sees a half-updated set.
            synchronized(this) {
                activeServerSockets.clear()
                activeServerSockets.addAll(boundSockets)
            }

            serverJob = authScope.launch {
                for (socket in boundSockets) {
                    launch {
                        // A blocking accept does not react to coroutine cancellation. Closing the
                        // socket makes accept throw, which breaks this loop.
                        while (isActive && !socket.isClosed) {
                            val client = try {
                                socket.accept()
                            } catch (_: Exception) {
                                break
                            }
                            launch {
                                handleClientConnection(client)
                            }
                        }
                    }
                }
            }
            return true
        } catch (e: Exception) {
            // Sockets bound in this attempt are closed so the next attempt can bind the port
            // again.
            boundSockets.forEach { try { it.close() } catch (_: Exception) {} }
            AppLogger.w("CloudflareOAuth", "Bind attempt $attempts/$maxAttempts on port 8976 failed (${e.message})")
            // The backoff grows linearly: 150 ms after the first failure, 300 ms after the second,
            // 450 ms after the third, and no wait after the fourth.
            if (attempts < maxAttempts) {
                delay(150L * attempts)
            }
        }
    }
    return false
}
