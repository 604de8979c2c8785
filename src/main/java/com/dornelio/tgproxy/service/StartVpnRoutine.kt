/*
 * Starts the VPN for one lifecycle generation `gen`. It waits for the previous stop job, then may
 * probe the built-in servers. It turns the active profile into config fields and a
 * WireGuard/AmneziaWG config text, starts the network broker, establishes the TUN and hands its
 * descriptor to NativeProxy. It then polls native status for up to 30 s to confirm a handshake.
 * The shared vpnGeneration counter is compared with `gen` at each checkpoint, and a mismatch or an
 * inactive scope makes the routine return, leaving state to whichever newer routine bumped the
 * counter. The routine assigns service.networkBroker and service.tunHolder and clears them again
 * on its failure paths, and the TUN handover happens under service.lifecycleLock.
 */
package com.dornelio.tgproxy.service

import android.util.Log
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.BuiltinVpnServers
import com.dornelio.tgproxy.core.ImportedProfileType
import com.dornelio.tgproxy.core.NativeProxy
import com.dornelio.tgproxy.core.ProxyConfig
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.core.WarpImportResult
import com.dornelio.tgproxy.core.WarpProfileParser
import com.dornelio.tgproxy.service.DornelioVpnService.Companion.updateState
import com.dornelio.tgproxy.service.DornelioVpnService.Companion.vpnGeneration
import com.dornelio.tgproxy.service.vpn.TunHolder
import com.dornelio.tgproxy.service.vpn.VpnFailureReason
import com.dornelio.tgproxy.service.vpn.VpnInternalState
import com.dornelio.tgproxy.service.vpn.VpnNetworkBroker
import com.dornelio.tgproxy.service.vpn.VpnTunManager
import com.dornelio.tgproxy.DornelioApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Корутина запуска VPN: дожидается предыдущей остановки, поднимает туннель и проверяет хэндшейк.
 */
internal class StartVpnRoutine(
    private val previousStop: Job?,
    private val gen: Long,
    private val service: DornelioVpnService,
) {
    /**
     * The steps run in this order: join the previous stop, build the config, set the native
     * uplink, load the native config, start the broker, establish the TUN, start the native engine
     * and verify. Each later step depends on state written by the earlier ones. When a newer
     * generation supersedes this one, the routine returns quietly without changing the state. Any
     * exception reaching the outer catch becomes FAILED/UNKNOWN, but only while `gen` is still
     * current.
     */
    suspend fun run(scope: CoroutineScope) {
        try {
            // Wait for the previous stop to finish before starting.
            previousStop?.join()
            // This checkpoint repeats after every suspension or slow step. A start or stop issued
            // while joining increments vpnGeneration, so this routine must not touch the TUN, the
            // broker or the state afterwards.
            if (!scope.isActive || vpnGeneration.get() != gen) {
                return
            }

            val app = DornelioApplication.instance
            val config = app.config

            // ── Автоматический пинг серверов VPN ──
            val isAutoSelected = app.prefsManager.selectedBuiltinServerId == "builtin_auto"
            // Probing runs only for automatic built-in selection without a custom profile, and
            // only while no pings are stored. Once pings are recorded, later starts skip this
            // block.
            if (isAutoSelected && !app.prefsManager.isVpnUseCustomProfile) {
                if (app.warpProfileManager.getAllServerPings().isEmpty()) {
                    // Any native or JSON failure while probing is swallowed, and the start
                    // continues with whatever pings are already stored.
                    try {
                        val servers = listOf(
                            BuiltinVpnServers.SERVER_BUILTIN_DEFAULT,
                            BuiltinVpnServers.SERVER_BUILTIN_NL,
                            BuiltinVpnServers.SERVER_BUILTIN_DE,
                            BuiltinVpnServers.SERVER_BUILTIN_FI
                        )
                        // The four endpoints are joined as "host:port,host:port,…". The native
                        // probe answers with a JSON array of objects carrying "endpoint" and
                        // "rtt_ms".
                        val endpointsParam = servers.joinToString(",") { it.endpoint }
                        val probeResultJson = NativeProxy.probeWarpEndpoints(endpointsParam, 0, 700)
                        val resultsArray = JSONArray(probeResultJson)
                        for (i in 0 until resultsArray.length()) {
                            val resObj = resultsArray.getJSONObject(i)
                            val ep = resObj.optString("endpoint", "")
                            val rtt = resObj.optLong("rtt_ms", -1L)
                            // Entries with a blank endpoint or an rtt of 0 or less are skipped; a
                            // missing rtt defaults to -1 and is skipped too. An endpoint that
                            // matches none of the four servers is ignored. Results are recorded by
                            // server id, not by endpoint.
                            if (ep.isNotBlank() && rtt > 0) {
                                val matchedServer = servers.find { it.endpoint == ep }
                                if (matchedServer != null) {
                                    app.warpProfileManager.recordServerPing(matchedServer.id, rtt)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Пингование не удалось, продолжаем работу стандартным образом
                    }
                }
            }

            // The fallback to ensureDefaultProfile means activeProfile is never null from here on.
            val activeProfile = app.warpProfileManager.getEffectiveActiveProfile()
                ?: app.warpProfileManager.ensureDefaultProfile()

            // Определяем, встроенный ли профиль и включен ли автовыбор сервера
            val isEffectiveBuiltin = activeProfile.origin == WarpProfileOrigin.BUILTIN
            val isAuto = isEffectiveBuiltin && app.prefsManager.selectedBuiltinServerId == "builtin_auto" && !app.prefsManager.isVpnUseCustomProfile

            var displayProfileName = activeProfile.name.trim()
            // Убираем технические суффиксы формата (например, " (AmneziaWG)", " (WireGuard)", " (AWG)", " (Clash)")
            displayProfileName = displayProfileName.replace(Regex("\\s*\\((?:AmneziaWG|AWG|Clash|WireGuard)\\)", RegexOption.IGNORE_CASE), "").trim()
            // Интеллектуальная очистка строки: если приходящее имя имеет вид "Авто (имя сервера)", убираем слово "Авто"
            displayProfileName = displayProfileName.replace(Regex("^Авто\\s*\\((.*)\\)$"), "$1").trim()
            // Example: "Авто (NL) (AmneziaWG)" loses its format suffix to become "Авто (NL)", then
            // the Авто wrapper is unwrapped to "NL", and with isAuto the result is "Автовыбор —
            // NL".
            if (isAuto) {
                displayProfileName = "Автовыбор — $displayProfileName"
            }

            AppLogger.i("DornelioVPN", "VPN: активирован профиль пользователя '$displayProfileName' (${activeProfile.format.title})")
            val parseResult = WarpProfileParser.parse(activeProfile.content)
            if (parseResult is WarpImportResult.Success) {
                config.applyWarpProfile(parseResult.profile, isCustom = !isEffectiveBuiltin)
            } else {
                AppLogger.w("DornelioVPN", "VPN: не удалось распарсить конфигурацию профиля '${activeProfile.name}'")
            }

            // Инъецируем выбранный пользователем DNS-режим
            if (isEffectiveBuiltin) {
                // DNS preferences are copied only for built-in profiles; custom profiles keep the
                // DNS fields already in config. The log reads the effective values derived from
                // them.
                config.vpnDnsModeName = app.prefsManager.vpnDnsMode.name
                config.vpnCustomDnsIps = app.prefsManager.vpnCustomDnsIps
                AppLogger.i("DornelioVPN", "VPN [DNS]: Для встроенного сервера применен DNS-режим '${config.vpnDnsMode.name}' (${config.effectiveVpnDnsIpv4.joinToString(", ")})")
            }

            // Загружаем AmneziaWG .conf конфигурацию или Clash .yaml файл в нативный AmneziaWG конфиг
            val format = activeProfile.format
            val ext = format.extension.lowercase()
            val isClashYaml = format == ImportedProfileType.CLASH_META_YAML || ext == "yaml"
            val isCustomAwg = activeProfile.content.isNotBlank() && ext == "conf"

            if (isCustomAwg) {
                // Для встроенного профиля подставляем эффективные DNS до передачи в нативный WireGuard конфиг
                val optInjectedConf = if (isEffectiveBuiltin) {
                    val dnsIps = config.effectiveVpnDnsIpv4
                    if (dnsIps.isNotEmpty()) {
                        // A built-in .conf gets its DNS lines rewritten before being stored as
                        // awgCustomIni. An empty effective DNS list leaves the text untouched.
                        ProxyConfig.replaceDnsInAwgIni(activeProfile.content, dnsIps)
                    } else {
                        activeProfile.content
                    }
                } else {
                    activeProfile.content
                }
                config.awgCustomIni = optInjectedConf
                config.awgStrategyName = "CUSTOM"
            }

            // Сразу применяем пиновый endpoint из профиля, чтобы VPN стартовал на выбранном сервере
            if (activeProfile.endpoint.isNotBlank()) {
                // The profile endpoint always becomes the peer endpoint, but the measured endpoint
                // is seeded only when blank, so an earlier measurement survives.
                config.warpPeerEndpoint = activeProfile.endpoint
                if (config.warpMeasuredWgEndpoint.isBlank()) {
                    config.warpMeasuredWgEndpoint = activeProfile.endpoint
                }
            }

            // Применяем выбранный пользователем режим VPN-аплинка
            config.vpnUplinkMode = app.prefsManager.vpnUplinkMode
            // The config is persisted before the native uplink mode is set, so the stored uplink
            // mode matches what the native core receives.
            app.prefsManager.saveConfig(config)

            NativeProxy.setVpnUplinkMode(config.vpnUplinkMode)
            AppLogger.i("DornelioVPN", "VPN: выбран режим аплинка в нативном ядре: ${config.vpnUplinkMode.displayName}")
            if (!scope.isActive || vpnGeneration.get() != gen) return

            // Перед запуском определяем эффективный исходящий endpoint
            var finalPeerEndpoint = when {
                // The priority is: the custom .conf's own endpoint, then the user override, then
                // the measured endpoint, then the peer endpoint, then
                // config.effectivePeerEndpoint.
                isCustomAwg && activeProfile.endpoint.isNotBlank() -> activeProfile.endpoint
                config.warpUserEndpointOverride.isNotBlank() -> config.warpUserEndpointOverride
                config.warpMeasuredWgEndpoint.isNotBlank() -> config.warpMeasuredWgEndpoint
                config.warpPeerEndpoint.isNotBlank() -> config.warpPeerEndpoint
                else -> config.effectivePeerEndpoint
            }

            // Если порт в эндпоинте некорректен и пользователь не задал свой оверрайд,
            // подставляем дефолтный порт 4500.
            val parsedEndpoint = ProxyConfig.parseEndpoint(finalPeerEndpoint)
            // parseEndpoint yields a host/port pair, and any port outside 1..65535 counts as
            // invalid.
            val finalPort = parsedEndpoint.second
            val hasValidPort = finalPort in 1..65535
            val isHostCloudflare = parsedEndpoint.first.contains("cloudflare", ignoreCase = true) ||
                    parsedEndpoint.first.startsWith("162.159.") || parsedEndpoint.first.startsWith("188.114.")

            // A custom .conf with its own endpoint and a valid port is kept untouched. With no
            // override, the endpoint is rewritten to host:4500 exactly when the port is invalid,
            // and a blank host is replaced by a fixed address; for example, port 0 on host h
            // becomes "h:4500". With an override, the override is used verbatim.
            if (isCustomAwg && activeProfile.endpoint.isNotBlank() && hasValidPort) {
                // Импортированный пользователем кастомный сервер выбран — не трогаем его порт
                finalPeerEndpoint = activeProfile.endpoint
            } else if (config.warpUserEndpointOverride.isBlank()) {
                if ((!isCustomAwg || isHostCloudflare || !hasValidPort) && !hasValidPort) {
                    val host = parsedEndpoint.first.ifBlank { "162.159.192.1" }
                    AppLogger.i("DornelioVPN", "VPN: порт $finalPort не указан или некорректен, переключение на дефолтный порт $host:4500")
                    finalPeerEndpoint = "$host:4500"
                }
            } else {
                finalPeerEndpoint = config.warpUserEndpointOverride
            }

            // Синхронизируем эндпоинт в конфиге, если это не кастомный профиль
            if (!isCustomAwg) {
                if (config.warpPeerEndpoint.isBlank()) {
                    AppLogger.i("DornelioVPN", "VPN: применен чистый Anycast эндпоинт для AmneziaWG: $finalPeerEndpoint")
                    config.warpPeerEndpoint = finalPeerEndpoint
                    config.warpMeasuredWgEndpoint = finalPeerEndpoint
                    app.prefsManager.saveConfig(config)
                } else if (config.warpMeasuredWgEndpoint != finalPeerEndpoint && config.warpUserEndpointOverride.isBlank()) {
                    config.warpMeasuredWgEndpoint = finalPeerEndpoint
                    app.prefsManager.saveConfig(config)
                }
            }

            // The same line goes to logcat and to AppLogger.
            Log.i("DornelioVPN", "VPN [${config.vpnUplinkMode.name}]: Выбранный эндпоинт: $finalPeerEndpoint (профиль: '${activeProfile.name}', формат: ${activeProfile.format.title})")
            AppLogger.i("DornelioVPN", "VPN [${config.vpnUplinkMode.name}]: Выбранный эндпоинт: $finalPeerEndpoint (профиль: '${activeProfile.name}', формат: ${activeProfile.format.title})")

            // Формируем конфиг WireGuard
            val epConfig = if (isClashYaml && parseResult is WarpImportResult.Success) {
                val u = parseResult.profile
                // Reserved falls back to clientId, and the line is omitted when both are blank.
                // The I1 and I2 lines are likewise omitted when blank.
                val resVal = if (u.reserved.isNotBlank()) u.reserved else u.clientId
                val resLine = if (resVal.isNotBlank()) "Reserved = $resVal\n" else ""
                val i1Line = if (u.awgI1.isNotBlank()) "I1 = ${u.awgI1}\n" else ""
                val i2Line = if (u.awgI2.isNotBlank()) "I2 = ${u.awgI2}\n" else ""
                val addrLine = if (u.clientIpv6.isNotBlank()) {
                    "${u.clientIpv4}/32, ${u.clientIpv6}/128"
                } else {
                    "${u.clientIpv4}/32"
                }
                AppLogger.i("DornelioVPN", "VPN: генерация AmneziaWG параметров из Clash YAML профиля (Jc=${u.awgJc}, Jmin=${u.awgJmin}, Jmax=${u.awgJmax})")
                """
                    [Interface]
                    PrivateKey = ${u.privateKeyBase64}
                    Address = $addrLine
                    $resLine$i1Line${i2Line}DNS = ${config.effectiveVpnDnsIpv4.joinToString(", ")}
                    MTU = 1280
                    Jc = ${u.awgJc}
                    Jmin = ${u.awgJmin}
                    Jmax = ${u.awgJmax}
                    S1 = ${u.awgS1}
                    S2 = ${u.awgS2}
                    H1 = ${u.awgH1}
                    H2 = ${u.awgH2}
                    H3 = ${u.awgH3}
                    H4 = ${u.awgH4}
                    [Peer]
                    PublicKey = ${u.peerPublicKey.ifBlank { "bmXOC+F1FxEMF9dyiK2H5/1SUtzH0JuVo51h2wPfgyo=" }}
                    AllowedIPs = 0.0.0.0/0, ::/0
                    Endpoint = $finalPeerEndpoint
                    PersistentKeepalive = 25
                    """.lines().joinToString("\n") { it.trim() }.trim()
            } else if (!isCustomAwg) {
                config.getAmneziaWgConfig(finalPeerEndpoint)
            } else {
                AppLogger.i("DornelioVPN", "VPN: применен активный профиль '${activeProfile.name}' (${activeProfile.format.title})")
                // Подменяем строку DNS в конфигурации WireGuard на эффективные DNS-адреса
                val originalIni = activeProfile.content
                // The case-insensitive multiline regex replaces every DNS line. If the text has no
                // DNS line, none is added. An empty DNS list yields "DNS = ".
                val dnsLineRegex = Regex("(?i)^DNS\\s*=.*$", RegexOption.MULTILINE)
                val targetDnsString = config.effectiveVpnDnsIpv4.joinToString(", ")
                if (dnsLineRegex.containsMatchIn(originalIni)) {
                    dnsLineRegex.replace(originalIni, "DNS = $targetDnsString")
                } else {
                    originalIni
                }
            }

            // A rejected config aborts the start only in AWG uplink mode; in other modes the start
            // continues after the rejection.
            val vpnLoaded = NativeProxy.setAwgConfig(epConfig)
            if (config.vpnUplinkMode == UplinkMode.AWG && !vpnLoaded) {
                AppLogger.e("DornelioVPN", "VPN: нативный движок отклонил конфигурацию AmneziaWG! Остановка запуска.")
                updateState(VpnInternalState.FAILED, VpnFailureReason.PROFILE_INVALID)
                service.stopVpn()
                return
            }

            if (!scope.isActive || vpnGeneration.get() != gen) {
                AppLogger.w("DornelioVPN", "Старт VPN прерван новым поколением жизненного цикла перед созданием TUN")
                return
            }
            // CONNECTING is published only after the last checkpoint before any TUN resources
            // exist.
            updateState(VpnInternalState.CONNECTING)

            // Запускаем NetworkBroker
            val newBroker = VpnNetworkBroker(service, service)
            // The broker is stored on the service before it starts, so every cleanup path below
            // can stop it and null the field. firstPhysical is only logged here.
            service.networkBroker = newBroker
            newBroker.start()
            val firstPhysical = newBroker.findActivePhysicalNetwork()
            AppLogger.i("DornelioVPN", "VPN [LifeCycle]: Сетевой брокер запущен, физическая сеть: $firstPhysical. setUnderlyingNetworks установлен до TUN.")
            // Создаём TUN интерфейс
            val isSplitEnabled = app.prefsManager.isVpnSplitTunnelEnabled()
            val isAllowlist = app.prefsManager.isVpnSplitTunnelAllowlist()
            val packages = app.prefsManager.vpnSplitTunnelPackages

            // The MTU passed on is the first "MTU = n" found in epConfig. It is null when that
            // line is absent or not an integer.
            val tunnelResult: Result<TunHolder> = VpnTunManager.establish(
                service,
                config,
                "Dornelio VPN (${config.vpnUplinkMode.displayName})",
                VpnTunManager.SplitTunnelConfig(isSplitEnabled, isAllowlist, packages),
                config.effectiveVpnDnsIpv4,
                Regex("(?i)^MTU\\s*=\\s*(\\d+)", RegexOption.MULTILINE).find(epConfig)?.groupValues?.get(1)?.toIntOrNull()
            )

            // The block yields the success flag. The `return` inside it exits run entirely,
            // because synchronized is inline. On cancellation the TUN is closed and the broker
            // stopped, but the state is left for the newer generation.
            val startedSuccessfully = synchronized(service.lifecycleLock) {
                // Под lifecycleLock проверяем, что запуск не отменен и поколение не сменилось;
                // иначе закрываем полученный TUN и останавливаем брокер.
                if (!scope.isActive || vpnGeneration.get() != gen) {
                    AppLogger.w("DornelioVPN", "Старт VPN был отменен перед передачей TUN дескриптора")
                    tunnelResult.onSuccess { tunHolder ->
                        try { tunHolder.closeSafely() } catch (e: Exception) {}
                    }
                    try { newBroker.stop() } catch (e: Exception) {}
                    service.networkBroker = null
                    return
                }

                var success = false
                // The TUN is stored on the service before the native start so that cleanup can
                // find it. IPv6 is always disabled here. Success needs exit code 0 and a
                // still-current generation, and the migration callback, which resets native
                // sockets via notifyVpnReconnect, is installed only on success.
                tunnelResult.onSuccess { tunHolder ->
                    // Регистрируем TUN в сервисе и передаем дескриптор нативному движку
                    service.tunHolder = tunHolder
                    val startCode = NativeProxy.startVpn(tunHolder.fd, ipv6Enabled = false)
                    if (startCode == 0 && scope.isActive && vpnGeneration.get() == gen) {
                        // Коллбэк миграции физической сети регистрируется под lifecycleLock
                        newBroker.onNetworkMigrated = { physicalNetwork, networkGeneration ->
                            AppLogger.i("DornelioVPN", "Миграция физической сети на $physicalNetwork (поколение: $networkGeneration)")
                            try {
                                NativeProxy.notifyVpnReconnect()
                            } catch (e: Exception) {
                                AppLogger.w("DornelioVPN", "Ошибка сброса сетевых сокетов при миграции: ${e.message}")
                            }
                        }
                        success = true
                    } else {
                        // Cleanup runs in this order: native engine, broker, TUN. FAILED is
                        // published only if the generation is unchanged, so a newer start keeps
                        // its own state.
                        AppLogger.e("DornelioVPN", "Сбой старта или отмена нативного L3 VPN движка (code=$startCode, genMatch=${vpnGeneration.get() == gen})")
                        try { NativeProxy.stopVpn() } catch (e: Exception) {}
                        try { newBroker.stop() } catch (e: Exception) {}
                        service.networkBroker = null
                        try { tunHolder.closeSafely() } catch (e: Exception) {}
                        service.tunHolder = null
                        // Переходим в FAILED, только если поколение не сменилось.
                        if (vpnGeneration.get() == gen) {
                            updateState(VpnInternalState.FAILED, VpnFailureReason.ESTABLISH_FAILED)
                            service.stopVpn()
                        }
                    }
                }

                // If establishing the TUN failed, there is nothing to close. Only the broker is
                // stopped, and FAILED is published only while `gen` is current.
                tunnelResult.onFailure { err ->
                    try { newBroker.stop() } catch (e: Exception) {}
                    service.networkBroker = null
                    if (vpnGeneration.get() == gen) {
                        AppLogger.e("DornelioVPN", "Не удалось поднять TUN: ${err.message}")
                        updateState(VpnInternalState.FAILED, VpnFailureReason.ESTABLISH_FAILED)
                        service.stopVpn()
                    }
                }
                success
            }

            // Verification begins only when the native engine started and nothing has superseded
            // this routine.
            if (startedSuccessfully && scope.isActive && vpnGeneration.get() == gen) {
                updateState(VpnInternalState.VERIFYING, profileName = displayProfileName, uplinkMode = config.vpnUplinkMode.name)
                val verifyStartTime = System.currentTimeMillis()
                val timeoutMs = 30000L
                var verificationSuccess = false
                var hasLoggedHandshake = false
                var hasLoggedFirstPacket = false
                var has10sLoggedDiagnostic = false

                // The loop polls every 100 ms for up to 30 000 ms, which is roughly 300 polls. A
                // null or unparseable status counts as running, not established, error-free and
                // with zero bytes, so the loop keeps waiting.
                while (scope.isActive && vpnGeneration.get() == gen && (System.currentTimeMillis() - verifyStartTime < timeoutMs)) {
                    delay(100)
                    val elapsedMs = System.currentTimeMillis() - verifyStartTime
                    val jsonStatus = NativeProxy.getVpnStatusJson()
                    val statusJson = jsonStatus?.let {
                        try { JSONObject(it) } catch (e: Exception) { null }
                    }
                    val isRunning = statusJson?.optBoolean("is_running", true) ?: true
                    val isEstablished = statusJson?.optBoolean("is_established", false) ?: false
                    val lastError = statusJson?.optString("last_error", "") ?: ""
                    val bytesDown = statusJson?.optLong("bytes_down", 0L) ?: 0L

                    // Each of the three flags makes its milestone log appear once per start.
                    if (isEstablished && !hasLoggedHandshake) {
                        hasLoggedHandshake = true
                        val logMsg = when (config.vpnUplinkMode) {
                            UplinkMode.AWG -> "VPN [AWG]: Хэндшейк WireGuard/AWG успешно подтвержден (is_established=true) за ${elapsedMs} ms"
                            else -> "VPN [${config.vpnUplinkMode.name}]: Сессия туннеля установлена (is_established=true) за ${elapsedMs} ms"
                        }
                        Log.i("DornelioVPN", logMsg)
                        AppLogger.i("DornelioVPN", logMsg)
                    }

                    if (bytesDown > 0L && !hasLoggedFirstPacket) {
                        hasLoggedFirstPacket = true
                        val logMsg = when (config.vpnUplinkMode) {
                            UplinkMode.AWG -> "VPN [AWG]: Первый входящий IP-пакет WireGuard принят за ${elapsedMs} ms (bytes_down=$bytesDown)"
                            else -> "VPN [${config.vpnUplinkMode.name}]: Первый входящий пакет получен за ${elapsedMs} ms (bytes_down=$bytesDown)"
                        }
                        Log.i("DornelioVPN", logMsg)
                        AppLogger.i("DornelioVPN", logMsg)
                    }

                    // Диагностика через 10 секунд: если хэндшейк не сработал, выводим статистику и подозрение на DPI/TSPU
                    if (!has10sLoggedDiagnostic && elapsedMs >= 10000L) {
                        // The diagnostic fires once, at the first poll at 10 s or later where
                        // there is neither a handshake nor any received bytes. Its flag is set
                        // only in that case.
                        if (!isEstablished && bytesDown == 0L) {
                            has10sLoggedDiagnostic = true
                            val initSent = statusJson?.optLong("awg_init_sent", 0L) ?: 0L
                            val respReceived = statusJson?.optLong("awg_resp_received", 0L) ?: 0L
                            val cbOpen = statusJson?.optBoolean("circuit_breaker_open", false) ?: false
                            val cbFailures = statusJson?.optInt("circuit_breaker_failures", 0) ?: 0
                            val currentEp = statusJson?.optString("awg_endpoint", finalPeerEndpoint) ?: finalPeerEndpoint

                            val diagMsg = "VPN [AWG Diagnostic]: Хэндшейк WireGuard/AWG не проходит за 10 секунд! " +
                                "Эндпоинт: $currentEp, init_sent=$initSent, resp_received=$respReceived, " +
                                "bytes_down=$bytesDown, circuit_breaker_open=$cbOpen, " +
                                "cb_failures=$cbFailures, last_error='$lastError'. " +
                                "Возможна блокировка UDP-портов провайдером или ТСПУ."
                            Log.w("DornelioVPN", diagMsg)
                            AppLogger.w("DornelioVPN", diagMsg)
                        }
                    }

                    // The error check comes before the success check, so an error reported in the
                    // same poll as establishment still fails the start.
                    if (!isRunning || lastError.isNotBlank()) {
                        val errMsg = "VPN: ошибка нативного туннеля при установлении соединения: $lastError"
                        Log.e("DornelioVPN", errMsg)
                        AppLogger.e("DornelioVPN", errMsg)
                        updateState(VpnInternalState.FAILED, VpnFailureReason.ESTABLISH_FAILED)
                        service.stopVpn()
                        return
                    }

                    // Either a confirmed handshake or any received bytes counts as success.
                    if (isEstablished || bytesDown > 0L) {
                        verificationSuccess = true
                        val successMsg = when (config.vpnUplinkMode) {
                            UplinkMode.AWG -> "VPN [AWG]: Нативный хэндшейк WireGuard/AWG подтвержден ядром Rust за ${elapsedMs} ms"
                            else -> "VPN [${config.vpnUplinkMode.name}]: Нативный хэндшейк подтвержден ядром Rust за ${elapsedMs} ms"
                        }
                        Log.i("DornelioVPN", successMsg)
                        AppLogger.i("DornelioVPN", successMsg)
                        break
                    }
                }

                // RUNNING is followed by the metrics monitor and the resurrection watchdog. If the
                // loop ended by timeout or cancellation while `gen` is still current, the else
                // branch publishes FAILED with a mode-specific description.
                if (verificationSuccess && scope.isActive && vpnGeneration.get() == gen) {
                    updateState(VpnInternalState.RUNNING, profileName = displayProfileName, uplinkMode = config.vpnUplinkMode.name)
                    service.startMetricsMonitor()
                    ProxyResurrectionManager.startWatchdog(service)
                    AppLogger.i("DornelioVPN", "Нативная L3 VPN-служба успешно прошла верификацию хэндшейка (${activeProfile.format.title}) и перешла в состояние RUNNING")
                } else if (vpnGeneration.get() == gen) {
                    val timeoutLog = when (config.vpnUplinkMode) {
                        UplinkMode.AWG -> "VPN: таймаут верификации туннеля (сервер не ответил на Noise Handshake). Рекомендуется сменить порт или эндпоинт."
                        else -> "VPN: таймаут верификации туннеля (сервер не ответил на сетевой хэндшейк)."
                    }
                    val failReasonDesc = when (config.vpnUplinkMode) {
                        UplinkMode.AWG -> "Таймаут WireGuard: проверьте доступность сети"
                        else -> "Таймаут сетевого хэндшейка"
                    }
                    AppLogger.e("DornelioVPN", timeoutLog)
                    updateState(VpnInternalState.FAILED, VpnFailureReason.ESTABLISH_FAILED, failReasonDesc)
                    service.stopVpn()
                }
            }
        } catch (e: Exception) {
            // Exceptions from a superseded generation are dropped so that they cannot overwrite
            // the newer routine's state.
            if (vpnGeneration.get() == gen) {
                AppLogger.e("DornelioVPN", "Критический сбой инициализации VPN: ${e.message}", e)
                updateState(VpnInternalState.FAILED, VpnFailureReason.UNKNOWN)
                service.stopVpn()
            }
        }
    }

}
