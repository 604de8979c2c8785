package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.core.AppLogger
import kotlinx.coroutines.flow.FlowCollector

// Collects force mobile mode changes and refreshes the network profile
internal class ForceMobileCollector(
    private val service: ProxyForegroundService
) : FlowCollector<Boolean> {

    override suspend fun emit(forced: Boolean) {
        AppLogger.i("ProxyForegroundService", "Force mobile mode changed: $forced. Refreshing network profile...")
        // If networkObserver is null, the change is only logged and no refresh happens.
        service.networkObserver?.refreshNetworkProfile()
    }
}
