/*
 * Builds the TUN interface from the given session name, DNS list, MTU and split-tunnel settings,
 * and returns it wrapped in TunHolder. Any exception from the builder, or a null from establish,
 * comes back as a failed Result.
 */
package com.dornelio.tgproxy.service.vpn

import android.content.pm.PackageManager
import android.net.VpnService
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.ProxyConfig

/**
 * Создание TUN-интерфейса через VpnService.Builder: адрес WARP-клиента, маршрут по умолчанию,
 * DNS, MTU и раздельное туннелирование.
 */
object VpnTunManager {
    private const val TAG = "VpnTunManager"
    private const val TUN_ADDRESS_V4 = "172.16.0.2"
    private const val DEFAULT_MTU = 1280

    data class SplitTunnelConfig(
        val enabled: Boolean,
        val allowlist: Boolean,
        val packages: Set<String>
    )

    @Suppress("UNUSED_PARAMETER")
    fun establish(
        service: VpnService,
        config: ProxyConfig,
        session: String,
        split: SplitTunnelConfig,
        dns: List<String>,
        mtu: Int?
    ): Result<TunHolder> = runCatching {
        val builder = service.Builder()
            .setSession(session)
            .setMtu(mtu ?: DEFAULT_MTU)
            .addAddress(TUN_ADDRESS_V4, 32)
            .addRoute("0.0.0.0", 0)
        /**
         * Each address is added on its own, so an invalid entry is logged and skipped instead of
         * failing the whole setup.
         */
        dns.forEach { ip ->
            try { builder.addDnsServer(ip) } catch (e: IllegalArgumentException) {
                AppLogger.w(TAG, "Пропущен некорректный DNS $ip")
            }
        }
        /**
         * In allowlist mode only the listed packages use the tunnel; otherwise the listed packages
         * are kept out. With split off, no listed package is added.
         */
        val allowlist = split.enabled && split.allowlist
        split.packages.takeIf { split.enabled }?.forEach { pkg ->
            try {
                if (allowlist) builder.addAllowedApplication(pkg) else builder.addDisallowedApplication(pkg)
            } catch (e: PackageManager.NameNotFoundException) {
                AppLogger.w(TAG, "Приложение $pkg не найдено, пропущено в split tunnel")
            }
        }
        // Сокеты самого движка идут мимо туннеля (в режиме allowlist приложение и так не входит).
        if (!allowlist) {
            try { builder.addDisallowedApplication(service.packageName) } catch (_: PackageManager.NameNotFoundException) {}
        }
        /**
         * The exception thrown here is caught by runCatching and returned as a failed Result.
         */
        val pfd = builder.establish()
            ?: throw IllegalStateException("VpnService.Builder.establish() вернул null: нет разрешения VPN")
        TunHolder(pfd)
    }
}
