/*
 * Runs after the device wakes up: it waits 1.5 s, then gives up if the coroutine was cancelled,
 * the VPN is not running, there is no TUN holder or broker, or no physical network is found.
 * Otherwise it passes that network to the broker as the underlying network and asks the native
 * core to reset its sockets; a failure there is only logged.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.NativeProxy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Проверка после пробуждения устройства: не трогает TUN;
 * если физическая сеть доступна — обновляет underlying networks
 * и сбрасывает внешние сокеты ядра.
 */

internal suspend fun CoroutineScope.sleepWakeRecheck(service: DornelioVpnService) {
    delay(1500L)
    if (!isActive || !DornelioVpnService.isRunning() || service.tunHolder == null) return
    val broker = service.networkBroker ?: return
    val physical = broker.findActivePhysicalNetwork()
    if (physical == null) {
        AppLogger.w("DornelioVPN", "DeviceSleepWakeReceiver: физическая сеть пока не доступна")
        return
    }
    AppLogger.i("DornelioVPN", "DeviceSleepWakeReceiver: активная физическая сеть $physical, обновление underlying networks и сброс внешних сокетов")
    broker.applyUnderlyingNetworks(physical)
    try {
        NativeProxy.notifyVpnReconnect()
    } catch (e: Exception) {
        AppLogger.w("DornelioVPN", "DeviceSleepWakeReceiver: сбой сброса VPN сокетов: ${e.message}")
    }
}
