/*
 * Mirrors the local proxy server's running flag into Compose state until the calling coroutine is
 * cancelled.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState
import com.dornelio.tgproxy.core.LocalProxyServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

suspend fun monitorProxyState(server: LocalProxyServer, isProxyRunning: MutableState<Boolean>) =
    withContext(Dispatchers.IO) {
        // Polls the server state and publishes it on the main thread.
        while (isActive) {
            val running = server.isRunning
            withContext(Dispatchers.Main) { isProxyRunning.value = running }
            // Polling every 500 ms means the UI can trail a real start or stop by up to half a
            // second.
            delay(500)
        }
    }
