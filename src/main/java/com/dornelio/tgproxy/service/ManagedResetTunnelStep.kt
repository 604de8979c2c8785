package com.dornelio.tgproxy.service

/**
 * Шаг планового сброса туннеля: повторный запуск VPN.
 */

internal fun DornelioVpnService.managedResetTunnelStep() {
    startVpn()
}
