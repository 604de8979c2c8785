package com.dornelio.tgproxy.service

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.AppAttributionConfidence
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.ConflictTrigger
import com.dornelio.tgproxy.core.ConflictingAppInfo
import com.dornelio.tgproxy.core.KnownAppCategory
import com.dornelio.tgproxy.core.OccupiedPortInfo
import com.dornelio.tgproxy.core.PortConflictCore
import com.dornelio.tgproxy.core.PortConflictReport
import com.dornelio.tgproxy.core.ProxyConfig
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.service.cloudflare.CloudflareOAuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Service-layer port conflict detector.
 *
 * Combines several signals to answer two questions:
 *  1. Which of the reserved ports are actually occupied?
 *  2. Which other apps on the device are likely using those ports?
 *
 * Each candidate carries an [AppAttributionConfidence] level so the
 * UI can tell a verified owner apart from a match by port and from a
 * merely installed proxy app.
 *
 * Port probing, /proc parsing and companion-port detection live in
 * [com.dornelio.tgproxy.core.PortConflictCore].
 */
internal object PortConflictDetector {

    /**
     * Scans for occupied ports and the apps likely occupying them.
     * Runs on Dispatchers.IO.
     *
     * @param context        Context used for package lookups.
     * @param config         Proxy config used to derive the bind host
     *                       and ports to scan.
     * @param runningMode    Mode the proxy is running in.
     * @param trigger        Why we're scanning.
     * @param failedMode     Mode that failed to start, if any.
     * @param failedPort     Port the start failure was attributed to,
     *                       or `null`.
     * @param nativeErrorDetail Native error detail; reported for the
     *                       failed port on a start error.
     */
    suspend fun scan(
        context: Context,
        config: ProxyConfig,
        runningMode: ProxyMode?,
        trigger: ConflictTrigger,
        failedMode: ProxyMode? = null,
        failedPort: Int? = null,
        nativeErrorDetail: String = "",
    ): PortConflictReport = withContext(Dispatchers.IO) {
        // Port 8976 is left out of the scan while this app's Cloudflare OAuth server is listening on it
        // (its own listener would show it busy).
        val excludedSelfPorts = if (CloudflareOAuthManager.isServerListening()) setOf(CloudflareOAuthManager.PORT) else emptySet()
        val targets = PortConflictCore.buildPortCheckTargets(
            config = config,
            runningMode = runningMode,
            failedMode = failedMode,
            failedPort = failedPort,
            excludedSelfPorts,
        )

        // /proc snapshot — single read, kept in memory for all ports.
        val (procReadable, procListeners) =
            PortConflictCore.readProcNetTcpSnapshot()
        val myUid = Process.myUid()
        val hasActiveVpn = hasActiveSystemVpn(context)

        val occupied = mutableListOf<OccupiedPortInfo>()
        for (target in targets) {
            val probe = PortConflictCore.probePortOccupancy(
                host = target.bindHost,
                port = target.port,
                probeProtocol = true,
            )
            // A port absent from the snapshot gives an empty set, leaving the probe or a forced
            // failure to mark it.
            val uids = procListeners[target.port].orEmpty()
            val foreignUids = uids.filter { it != myUid }
            val hasForeignProcListener = foreignUids.isNotEmpty()

            // A port is marked occupied via this path only when the
            // trigger is a start error attributed to this very port.
            val isForcedFailedPort = when (trigger) {
                // Only START_ERROR forces a port; any other trigger relies on the probe and /proc
                // alone.
                ConflictTrigger.START_ERROR -> failedPort == target.port
                else -> false
            }

            // Our own listener in /proc doesn't count; a port stays only if the probe sees it
            // taken, another UID listens on it, or the start error names it.
            if (!probe.isOccupied && !hasForeignProcListener && !isForcedFailedPort) {
                continue
            }

            // Prefers a foreign UID; the fallback can only be our own UID, since foreignUids is
            // empty whenever it is reached.
            val ownerUid = foreignUids.firstOrNull()
                ?: uids.firstOrNull()

            // Our own UID is never resolved to an app, so exactOwnerUid may hold myUid while
            // exactOwnerApp stays null.
            val exactOwner = if (ownerUid != null && ownerUid != myUid) {
                resolveUidToAppInfo(context, ownerUid, target.port)
            } else null

            val summary = when {
                // The native error explains a forced port best; otherwise the probe's bind error
                // is used, and an empty string means no detail.
                isForcedFailedPort && nativeErrorDetail.isNotBlank() -> nativeErrorDetail
                probe.bindErrorDetail.isNotBlank() -> probe.bindErrorDetail
                else -> ""
            }

            occupied += OccupiedPortInfo(
                port = target.port,
                bindHost = target.bindHost,
                protocolLabel = target.protocolLabel,
                listenerProtocol = probe.listenerProtocol,
                rawSummary = summary,
                exactOwnerUid = ownerUid,
                exactOwnerApp = exactOwner,
                isActiveModePort = target.isActiveModePort,
            )
        }

        // With nothing occupied, this returns the final report straight away, so candidate
        // discovery and the warning below are skipped.
        val candidateApps = if (occupied.isEmpty()) return@withContext PortConflictReport(
            trigger = trigger,
            occupiedPorts = occupied,
            candidateApps = emptyList(),
            procNetReadable = procReadable,
            hasActiveSystemVpn = hasActiveVpn,
            failedMode = failedMode,
            failedPort = failedPort,
            nativeErrorDetail = nativeErrorDetail,
        ) else buildCandidateApps(
            context = context,
            occupiedPorts = occupied,
            procReadable = procReadable,
            procListeners = procListeners,
            hasActiveVpn = hasActiveVpn,
            myUid = myUid,
        )

        if (occupied.isNotEmpty()) {
            AppLogger.w(
                TAG,
                "Обнаружен конфликт портов (trigger=$trigger, ports=${occupied.map { it.port }}, " +
                    "procReadable=$procReadable, vpn=$hasActiveVpn, " +
                    "candidates=${candidateApps.map { it.packageName }})",
            )
        }

        PortConflictReport(
            trigger = trigger,
            occupiedPorts = occupied,
            candidateApps = candidateApps,
            procNetReadable = procReadable,
            hasActiveSystemVpn = hasActiveVpn,
            failedMode = failedMode,
            failedPort = failedPort,
            nativeErrorDetail = nativeErrorDetail,
        )
    }

    /**
     * Suggests a free port on [config.bindHost] near [occupiedPort],
     * skipping the configured ports, 8976 and [occupiedPort] itself.
     *
     * Returns null if no free port was found.
     */
    fun findFreePortForTarget(
        config: ProxyConfig,
        occupiedPort: Int,
    ): Int? {
        // A blank bind host is treated as loopback.
        val bindHost = config.bindHost.ifBlank { "127.0.0.1" }
        // Excludes both configured ports, 8976 and the occupied port so the suggestion can't
        // collide with any of them.
        return PortConflictCore.findNearestFreePort(
            host = bindHost,
            preferredPort = occupiedPort,
            excludedPorts = setOf(config.bindPort, config.socks5Port, CloudflareOAuthManager.PORT, occupiedPort),
        )
    }

    // ---------------------------------------------------------
    // Internals
    // ---------------------------------------------------------

    /**
     * Builds the candidate-app list.
     *
     * Each candidate carries its own confidence level so the UI can
     * tell the verified owner of a port from a plausible candidate.
     */
    internal fun buildCandidateApps(
        context: Context,
        occupiedPorts: List<OccupiedPortInfo>,
        procReadable: Boolean,
        procListeners: Map<Int, Set<Int>>,
        hasActiveVpn: Boolean,
        myUid: Int,
    ): List<ConflictingAppInfo> {
        // Insertion order and first writer win: exact owners go in first, and later stages skip
        // packages already present, so an EXACT_UID entry is never downgraded.
        val candidates = LinkedHashMap<String, ConflictingAppInfo>()

        // Exact matches: owners resolved from /proc UIDs, merged
        // per package.
        for (op in occupiedPorts) {
            // Ports with no resolved owner add nothing here and are handled by the fallback
            // stages.
            val exact = op.exactOwnerApp ?: continue
            val existing = candidates[exact.packageName]
            if (existing != null) {
                // One app owning several ports is merged, e.g. [1080] plus [8080] gives [1080,
                // 8080]; distinct drops repeats.
                candidates[exact.packageName] = existing.copy(
                    matchedPorts = (existing.matchedPorts + exact.matchedPorts).distinct(),
                )
            } else {
                candidates[exact.packageName] = exact
            }
        }

        // Companion proxy ports seen in /proc: resolve their UIDs to
        // packages. Added only when at least one occupied port has
        // no exact-UID owner.
        if (procReadable) {
            for ((port, uids) in procListeners) {
                if (port !in PortConflictCore.COMPANION_PROXY_PORTS) continue
                for (uid in uids) {
                    if (uid == myUid) continue
                    // The resolved entry is EXACT_UID for a companion port, not the occupied one,
                    // so it is stored downgraded to PORT_MATCH.
                    val resolved = resolveUidToAppInfo(context, uid, port)
                        ?: continue
                    val existing = candidates[resolved.packageName]
                    if (existing != null) continue
                    // Same result for every UID; a companion listener is only added while some
                    // occupied port still lacks an exact owner.
                    val hasUnmatched = occupiedPorts.any { it.exactOwnerApp == null }
                    if (hasUnmatched) {
                        candidates[resolved.packageName] = resolved.copy(
                            confidence = AppAttributionConfidence.PORT_MATCH,
                        )
                    }
                }
            }
        }

        // Fallback: installed proxy apps, matched by their typical
        // ports. Only applies when some occupied port has no
        // exact-UID owner.
        val anyUnmatchedPort = occupiedPorts.any { it.exactOwnerApp == null }
        // When every occupied port has an exact owner, installed apps are not scanned at all.
        if (anyUnmatchedPort) {
            val relevantPorts = occupiedPorts.map { it.port }.toMutableSet()

            // Add companion ports that accept loopback connections.
            for (port in PortConflictCore.COMPANION_PROXY_PORTS) {
                // Each companion port not already relevant costs a loopback connect of up to 55
                // ms, and this runs only on the fallback path.
                if (port !in relevantPorts &&
                    PortConflictCore.isLoopbackListenerAccepting(
                        host = "127.0.0.1",
                        port = port,
                        timeoutMs = 55,
                    )
                ) {
                    relevantPorts += port
                }
            }

            for (discovered in discoverInstalledProxyApps(context)) {
                if (candidates.containsKey(discovered.packageName)) continue
                // Launcher-discovered apps have no typical ports, so they always end up
                // INSTALLED_CANDIDATE.
                val matchedPorts = discovered.typicalPorts.filter { it in relevantPorts }
                val confidence = if (matchedPorts.isNotEmpty()) {
                    AppAttributionConfidence.PORT_MATCH
                } else {
                    AppAttributionConfidence.INSTALLED_CANDIDATE
                }
                candidates[discovered.packageName] = ConflictingAppInfo(
                    packageName = discovered.packageName,
                    appName = discovered.appName,
                    confidence = confidence,
                    matchedPorts = matchedPorts.sorted(),
                    category = discovered.category,
                    isLaunchable = discovered.isLaunchable,
                )
            }
        }

        // Order: confidence, then more matched ports first, then category, then case-insensitive
        // name. A PORT_MATCH app with two ports sorts before one with a single port.
        return candidates.values.sortedWith(
            compareBy(
                { when (it.confidence) {
                    AppAttributionConfidence.EXACT_UID -> 0
                    AppAttributionConfidence.PORT_MATCH -> 1
                    AppAttributionConfidence.INSTALLED_CANDIDATE -> 2
                }},
                { -it.matchedPorts.size },
                {
                    // When VPN is active, show VPN apps first.
                    when {
                        // VPN apps rank ahead of proxy apps only while a foreign VPN is active;
                        // otherwise they fall into the last group.
                        hasActiveVpn && it.category == KnownAppCategory.VPN -> 0
                        it.category == KnownAppCategory.PROXY -> 1
                        else -> 2
                    }
                },
                { it.appName.lowercase() },
            ),
        )
    }

    private data class DiscoveredProxyApp(
        val packageName: String,
        val appName: String,
        val typicalPorts: Set<Int>,
        val category: KnownAppCategory,
        val isLaunchable: Boolean,
    )

    /**
     * Catalogue apps come first with their typical ports, then launcher apps matched by package or
     * label heuristics.
     */
    private fun discoverInstalledProxyApps(context: Context): List<DiscoveredProxyApp> {
        val pm = context.packageManager
        val selfPackage = context.packageName
        val result = LinkedHashMap<String, DiscoveredProxyApp>()

        // Known apps first, from PortConflictCore.KNOWN_PROXY_APPS,
        // with their typical ports.
        for (spec in PortConflictCore.KNOWN_PROXY_APPS) {
            // Our own package is never offered as a conflicting app.
            if (spec.packageName.equals(selfPackage, ignoreCase = true)) continue
            val info = getApplicationInfoCompat(pm, spec.packageName) ?: continue
            // A failing or blank label falls back to the catalogue's display name.
            val label = runCatching {
                pm.getApplicationLabel(info).toString().trim()
            }.getOrNull().orEmpty().ifEmpty { spec.appName }
            val isLaunch = pm.getLaunchIntentForPackage(spec.packageName) != null
            result[spec.packageName] = DiscoveredProxyApp(
                packageName = spec.packageName,
                appName = label,
                typicalPorts = spec.ports,
                category = spec.category,
                isLaunchable = isLaunch,
            )
        }

        // Walk every launcher app on the device to catch proxy apps
        // the static catalogue doesn't know about.
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        /**
         * Flags-object overload on API 33+, int flags below; a failing query gives an empty list
         * instead of aborting the scan.
         */
        val launchable: List<android.content.pm.ResolveInfo> = runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                pm.queryIntentActivities(
                    launcherIntent,
                    android.content.pm.PackageManager.ResolveInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(launcherIntent, 0)
            }
        }.getOrElse { emptyList() }

        for (ri in launchable) {
            val pkg = ri.activityInfo?.packageName ?: continue
            // Catalogue entries win, and several launcher activities of one package yield a single
            // entry.
            if (result.containsKey(pkg)) continue
            val label = runCatching { ri.loadLabel(pm).toString().trim() }.getOrNull().orEmpty()
            if (PortConflictCore.isLikelyProxyPackageOrLabel(pkg, label, selfPackage)) {
                result[pkg] = DiscoveredProxyApp(
                    packageName = pkg,
                    appName = label.ifEmpty { pkg },
                    typicalPorts = emptySet(),
                    category = KnownAppCategory.PROXY,
                    isLaunchable = true,
                )
            }
        }

        return result.values.toList()
    }

    /**
     * Resolves a UID (read from /proc) to a [ConflictingAppInfo].
     * UID 0 maps to the system owner; otherwise a package other than
     * our own is preferred. Returns null if the UID has no packages.
     */
    internal fun resolveUidToAppInfo(
        context: Context,
        uid: Int,
        port: Int,
    ): ConflictingAppInfo? {
        // UID 0 is reported as the system owner without a PackageManager lookup.
        if (uid == 0) {
            return ConflictingAppInfo(
                packageName = "android",
                appName = context.getString(R.string.port_conflict_system_owner),
                confidence = AppAttributionConfidence.EXACT_UID,
                matchedPorts = listOf(port),
                category = KnownAppCategory.LOCAL_SERVER,
                isLaunchable = false,
                uid = 0,
            )
        }
        val pm = context.packageManager
        val packages = runCatching { pm.getPackagesForUid(uid) }.getOrNull() ?: return null
        // A shared UID can map to several packages; one other than ours is preferred, falling back
        // to the first.
        val pkg = packages.firstOrNull { !it.equals(context.packageName, ignoreCase = true) }
            ?: packages.firstOrNull() ?: return null
        val info = getApplicationInfoCompat(pm, pkg)
        // A missing ApplicationInfo, a failing label lookup or a blank label all fall back to the
        // package name.
        val label = info?.let {
            runCatching { pm.getApplicationLabel(it).toString().trim() }.getOrNull()
                ?.takeIf { s -> s.isNotEmpty() }
        } ?: pkg
        val isLaunch = pm.getLaunchIntentForPackage(pkg) != null
        return ConflictingAppInfo(
            packageName = pkg,
            appName = label,
            confidence = AppAttributionConfidence.EXACT_UID,
            matchedPorts = listOf(port),
            category = KnownAppCategory.PROXY,
            isLaunchable = isLaunch,
            uid = uid,
        )
    }

    private fun getApplicationInfoCompat(
        pm: android.content.pm.PackageManager,
        packageName: String,
    ): ApplicationInfo? {
        return runCatching {
            // Same API 33 split as the launcher query; an unknown package or any error returns
            // null.
            if (Build.VERSION.SDK_INT >= 33) {
                pm.getApplicationInfo(
                    packageName,
                    android.content.pm.PackageManager.ApplicationInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getApplicationInfo(packageName, 0)
            }
        }.getOrNull()
    }

    /**
     * True iff the active network is a VPN that we don't control.
     * Returns false while our own [DornelioVpnService] is running.
     */
    internal fun hasActiveSystemVpn(context: Context): Boolean {
        return runCatching {
            // Non-local return from the inline lambda: our own VPN service also shows
            // TRANSPORT_VPN, so it must not count as a foreign VPN.
            if (DornelioVpnService.isRunning()) return false
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            // Any exception from the system service lookup yields false through getOrDefault.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }.getOrDefault(false)
    }

    private const val TAG = "PortConflictDetector"
}
