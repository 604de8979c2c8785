/*
 * Works out whether the proxy's configured ports are already taken, what kind of listener holds
 * them, and which installed apps are likely to be responsible. buildPortCheckTargets turns the
 * config into one target per port. probePortOccupancy checks a port by connecting first,
 * optionally fingerprinting SOCKS5 or HTTP replies, and then by trying a bind. findNearestFreePort
 * reuses that probe to suggest another port. readProcNetTcpSnapshot maps listening ports to owner
 * UIDs from /proc, and isLikelyProxyPackageOrLabel filters package names against the read-only
 * lookup tables below.
 */
package com.dornelio.tgproxy.core

import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale

object PortConflictCore {
    /**
     * Splits on runs of whitespace, because /proc/net/tcp pads its columns with a varying number
     * of spaces and a single-space split would shift the column indices.
     */
    private val WHITESPACE_REGEX = Regex("\\s+")
    val COMPANION_PROXY_PORTS = listOf(
        10808,
        10809,
        2080,
        2081,
        7890,
        7891,
        9050,
        8118,
        1080,
        12334,
        2334,
        8085,
        3066,
        3067,
        10888,
        1443,
    )

    /**
     * Any package in this set makes isLikelyProxyPackageOrLabel return false before the known-app
     * and keyword checks run, so these packages are never flagged even if a keyword matches.
     */
    val EXCLUDED_MESSENGER_PACKAGES = setOf(
        "com.dornelio.gram",
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.telegram.plus",
        "com.radolyn.ayugram",
        "com.exteragram.messenger",
        "ir.ilmili.telegraph",
        "org.telegram.BifToGram",
        "tw.nekomimi.nekogram",
        "xyz.nextalone.nagram",
        "uz.unnarsx.cherrygram",
        "org.telegram.mdgram",
        "org.forkclient.messenger.beta",
        "app.nicegram",
        "top.qwq2333.nullgram",
        "com.iMe.android",
        "ru.dahl.messenger",
        "com.scriptsaz.litegram",
        "org.thunderdog.challegram",
    )

    /**
     * In the code shown, only packageName from these entries is consulted, in
     * isLikelyProxyPackageOrLabel. Entries with an empty ports set still count as known proxy
     * packages there.
     */
    val KNOWN_PROXY_APPS = listOf(
        KnownProxyAppSpec(
            packageName = "com.v2ray.ang",
            appName = "v2rayNG",
            ports = setOf(10808, 10809),
        ),
        KnownProxyAppSpec(
            packageName = "moe.nb4a",
            appName = "NekoBox",
            ports = setOf(2080, 2081, 10808, 10809),
        ),
        KnownProxyAppSpec(
            packageName = "io.nekohasekai.sagernet",
            appName = "SagerNet",
            ports = setOf(2080, 10808),
        ),
        KnownProxyAppSpec(
            packageName = "io.nekohasekai.sfa",
            appName = "sing-box",
            ports = setOf(2080, 1080, 10808),
        ),
        KnownProxyAppSpec(
            packageName = "moe.matsuri.lite",
            appName = "Matsuri",
            ports = setOf(2080, 10808),
        ),
        KnownProxyAppSpec(
            packageName = "app.hiddify.com",
            appName = "Hiddify",
            ports = setOf(12334, 2334, 10808, 10809),
        ),
        KnownProxyAppSpec(
            packageName = "com.github.kr328.clash",
            appName = "Clash for Android",
            ports = setOf(7890, 7891),
        ),
        KnownProxyAppSpec(
            packageName = "com.github.metacubed.clash.meta",
            appName = "Clash Meta",
            ports = setOf(7890, 7891),
        ),
        KnownProxyAppSpec(
            packageName = "com.follow.clash",
            appName = "FlClash",
            ports = setOf(7890, 7891),
        ),
        KnownProxyAppSpec(
            packageName = "com.getsurfboard",
            appName = "Surfboard",
            ports = setOf(7890, 10808),
        ),
        KnownProxyAppSpec(
            packageName = "io.github.dovecote.byedpi",
            appName = "ByeDPI",
            ports = setOf(1080, 10808),
        ),
        KnownProxyAppSpec(
            packageName = "io.github.krlvm.powertunnel.android",
            appName = "PowerTunnel",
            ports = setOf(8085, 8080),
        ),
        KnownProxyAppSpec(
            packageName = "org.torproject.android",
            appName = "Orbot",
            ports = setOf(9050, 8118, 9051),
        ),
        KnownProxyAppSpec(
            packageName = "com.github.shadowsocks",
            appName = "Shadowsocks",
            ports = setOf(1080, 10808),
        ),
        KnownProxyAppSpec(
            packageName = "org.outline.android.client",
            appName = "Outline",
            ports = setOf(1080),
            category = KnownAppCategory.VPN,
        ),
        KnownProxyAppSpec(
            packageName = "com.nebula.karing",
            appName = "Karing",
            ports = setOf(3066, 3067, 7890),
        ),
        KnownProxyAppSpec(
            packageName = "com.happproxy",
            appName = "Happ",
            ports = setOf(10808, 1080),
        ),
        KnownProxyAppSpec(
            packageName = "com.adguard.android",
            appName = "AdGuard",
            ports = setOf(8080, 1080),
            category = KnownAppCategory.VPN,
        ),
        KnownProxyAppSpec(
            packageName = "com.celzero.bravedns",
            appName = "RethinkDNS",
            ports = setOf(1080, 8080),
            category = KnownAppCategory.VPN,
        ),
        KnownProxyAppSpec(
            packageName = "app.intra",
            appName = "Intra",
            ports = emptySet(),
            category = KnownAppCategory.VPN,
        ),
        KnownProxyAppSpec(
            packageName = "org.amnezia.vpn",
            appName = "AmneziaVPN",
            ports = emptySet(),
            category = KnownAppCategory.VPN,
        ),
        KnownProxyAppSpec(
            packageName = "org.amnezia.awg",
            appName = "AmneziaWG",
            ports = emptySet(),
            category = KnownAppCategory.VPN,
        ),
        KnownProxyAppSpec(
            packageName = "com.wireguard.android",
            appName = "WireGuard",
            ports = emptySet(),
            category = KnownAppCategory.VPN,
        ),
        KnownProxyAppSpec(
            packageName = "com.evozi.injector",
            appName = "HTTP Injector",
            ports = setOf(1080, 8989, 10808),
        ),
        KnownProxyAppSpec(
            packageName = "com.termux",
            appName = "Termux",
            ports = setOf(1080, 10808, 10888, 1443, 8080),
            category = KnownAppCategory.LOCAL_SERVER,
        ),
        KnownProxyAppSpec(
            packageName = "com.dornelio.tgproxy",
            appName = "Dornelio TG Proxy",
            ports = setOf(10888, 1443),
        ),
        KnownProxyAppSpec(
            packageName = "com.dornelio.tgproxy.debug",
            appName = "Dornelio TG Proxy Debug",
            ports = setOf(10888, 1443),
        ),
        KnownProxyAppSpec(
            packageName = "com.dornelio.tgproxy.beta",
            appName = "Dornelio TG Proxy Beta",
            ports = setOf(10888, 1443),
        ),
    )

    /**
     * Substrings tested against the lowercased package name and the lowercased label. For example,
     * "com.example.socksbridge" matches "socks" even with an unrelated label.
     */
    private val PROXY_KEYWORDS = listOf(
        "proxy",
        "socks",
        "v2ray",
        "xray",
        "clash",
        "singbox",
        "sing-box",
        "nekobox",
        "sagernet",
        "matsuri",
        "hiddify",
        "byedpi",
        "powertunnel",
        "shadowsocks",
        "orbot",
        "amnezia",
        "adguard",
        "rethink",
        "karing",
        "happproxy",
        "surfboard",
        "psiphon",
        "lantern",
        "mtproto",
        "termux",
    )

    /**
     * Builds up to three candidates in a fixed order: the failed port, then the SOCKS5 port, then
     * the MTProto bindPort. Ports outside 1..65535 or in excludedSelfPorts are dropped before
     * anything is added. Candidates that share a port are then merged.
     */
    fun buildPortCheckTargets(
        config: ProxyConfig,
        runningMode: ProxyMode?,
        failedMode: ProxyMode? = null,
        failedPort: Int? = null,
        excludedSelfPorts: Set<Int> = emptySet(),
    ): List<PortCheckTarget> {
        // Every target uses the same host, and a blank bindHost falls back to IPv4 loopback.
        val host = config.bindHost.ifBlank { "127.0.0.1" }
        val raw = mutableListOf<PortCheckTarget>()
        // The failed port is added first, so in the merge below it becomes the base entry and is
        // always marked as the active-mode port.
        if (failedPort != null && failedPort in 1..65535 && failedPort !in excludedSelfPorts) {
            // Without an explicit failedMode, the label follows the configured proxyMode.
            val mode = failedMode ?: config.proxyMode
            val label = when (mode) {
                ProxyMode.SOCKS5 -> "SOCKS5"
                ProxyMode.MTPROTO -> "MTProto"
            }
            raw.add(
                PortCheckTarget(
                    port = failedPort,
                    bindHost = host,
                    protocolLabel = label,
                    isActiveModePort = true,
                ),
            )
        }
        // The port of whichever mode is currently running is left out of the checks below. With
        // runningMode null, both configured ports are checked.
        val activeSelfSocks5 = runningMode == ProxyMode.SOCKS5
        val activeSelfMtproto = runningMode == ProxyMode.MTPROTO
        if (!activeSelfSocks5 && config.socks5Port in 1..65535 && config.socks5Port !in excludedSelfPorts) {
            raw.add(
                PortCheckTarget(
                    port = config.socks5Port,
                    bindHost = host,
                    protocolLabel = "SOCKS5",
                    isActiveModePort = config.proxyMode == ProxyMode.SOCKS5,
                ),
            )
        }
        if (!activeSelfMtproto && config.bindPort in 1..65535 && config.bindPort !in excludedSelfPorts) {
            raw.add(
                PortCheckTarget(
                    port = config.bindPort,
                    bindHost = host,
                    protocolLabel = "MTProto",
                    isActiveModePort = config.proxyMode == ProxyMode.MTPROTO,
                ),
            )
        }
        // Targets sharing a port are merged into one entry with combined labels.
        val merged = LinkedHashMap<Int, PortCheckTarget>()
        for (t in raw) {
            val ex = merged[t.port]
            if (ex == null) {
                merged[t.port] = t
            } else {
                // Splits both labels on " · ", trims them, and removes duplicates. SOCKS5 and
                // MTProto on port 1080 give "SOCKS5 · MTProto". A failed MTProto port equal to
                // bindPort stays "MTProto". The active flag is the OR of both entries.
                val mergedLabel = (ex.protocolLabel.split(" · ") + t.protocolLabel.split(" · "))
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .joinToString(" · ")
                merged[t.port] =
                    ex.copy(
                        protocolLabel = mergedLabel,
                        isActiveModePort = ex.isActiveModePort || t.isActiveModePort,
                    )
            }
        }
        // LinkedHashMap keeps first-insertion order, so a failed-port target stays first in the
        // returned list.
        return merged.values.toList()
    }

    /**
     * Returns a map from each listening local port to the set of UIDs that own a listener on it.
     * Duplicate rows collapse into the sets, and blank input gives an empty map.
     */
    fun parseProcNetTcpListeners(procContent: String): Map<Int, Set<Int>> {
        if (procContent.isBlank()) return emptyMap()
        val out = mutableMapOf<Int, MutableSet<Int>>()
        for (rawLine in procContent.lineSequence()) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue
            // Skips the header row, whose first column is "sl".
            if (line.startsWith("sl", ignoreCase = true)) continue
            val cols = line.split(WHITESPACE_REGEX)
            // Column 7 holds the UID, so a row needs at least eight columns to be usable.
            if (cols.size < 8) continue
            // Column 3 is the socket state as hex.
            val state = cols[3]
            // 0A is the LISTEN state
            if (!state.equals("0A", ignoreCase = true)) continue
            val laStr = cols[1]
            // The local address ends in ":PPPP" with a hex port. For example, "0100007F:1F90"
            // yields 0x1F90 = 8080. Using lastIndexOf works for both the IPv4 and the IPv6 address
            // forms.
            val colon = laStr.lastIndexOf(':')
            if (colon <= 0 || colon >= laStr.length - 1) continue
            val port = laStr.substring(colon + 1).toIntOrNull(16) ?: continue
            // Port 0 and unparseable values drop the row rather than failing the whole parse.
            if (port !in 1..65535) continue
            // Unlike the port, the UID column is decimal.
            val uid = cols[7].toIntOrNull() ?: continue
            if (uid < 0) continue
            out.getOrPut(port) { mutableSetOf() }.add(uid)
        }
        return out
    }

    /**
     * The Boolean is true if at least one of the two files was read. This separates "could not
     * read /proc" (false, empty map) from "read, but nothing is listening" (true, empty map). UIDs
     * for a port present in both files are unioned.
     */
    fun readProcNetTcpSnapshot(): Pair<Boolean, Map<Int, Set<Int>>> {
        val paths = listOf("/proc/net/tcp", "/proc/net/tcp6")
        var anyReadable = false
        val merged = mutableMapOf<Int, MutableSet<Int>>()
        for (path in paths) {
            try {
                val f = File(path)
                if (!f.exists() || !f.canRead()) continue
                val text = f.readText()
                // Set only after readText succeeds, so a file that throws while being read is not
                // counted as readable.
                anyReadable = true
                val parsed = parseProcNetTcpListeners(text)
                for ((port, uids) in parsed) {
                    merged.getOrPut(port) { mutableSetOf() }.addAll(uids)
                }
            } catch (_: Throwable) {
                /* unreadable file is skipped */
            }
        }
        return anyReadable to merged
    }

    /**
     * Checks run in order: an empty or own package gives false, an excluded messenger gives false,
     * a known proxy package gives true, and otherwise any keyword in the package or label decides.
     * For example, "com.example.tool" labelled "My Proxy" is true through its label.
     */
    fun isLikelyProxyPackageOrLabel(packageName: String, appLabel: String, selfPackageName: String): Boolean {
        val pkg = packageName.trim().lowercase(Locale.ROOT)
        val self = selfPackageName.trim().lowercase(Locale.ROOT)
        if (pkg.isEmpty() || pkg == self) return false
        if (pkg in EXCLUDED_MESSENGER_PACKAGES) return false
        val label = appLabel.trim().lowercase(Locale.ROOT)
        if (KNOWN_PROXY_APPS.any { it.packageName.equals(pkg, ignoreCase = true) }) return true
        return PROXY_KEYWORDS.any { keyword -> pkg.contains(keyword) || label.contains(keyword) }
    }

    /**
     * Uses connect first, then bind. A successful connect reports the fingerprinted protocol. If
     * no connect succeeds, a BindException that repeats after a short pause reports UNKNOWN with
     * the error message. Anything else, including ports outside 1..65535, counts as free.
     */
    fun probePortOccupancy(host: String, port: Int, probeProtocol: Boolean = true): PortProbeResult {
        if (port !in 1..65535) return PortProbeResult(isOccupied = false)
        val trimmed = host.trim().ifEmpty { "127.0.0.1" }
        // A wildcard host cannot be connected to, so both loopback families are tried. The family
        // matching the wildcard goes first.
        val connectHosts =
            when (trimmed) {
                "0.0.0.0" -> listOf("127.0.0.1", "::1")
                "::" -> listOf("::1", "127.0.0.1")
                else -> listOf(trimmed)
            }
        for (ch in connectHosts) {
            val p = tryConnectAndFingerprint(host = ch, port = port, probeProtocol = probeProtocol)
            if (p != null) {
                return PortProbeResult(isOccupied = true, listenerProtocol = p)
            }
        }

        // A bind failure is only reported if it persists after a short delay.
        val firstBindError = tryBindReusableServerSocket(host = trimmed, port = port)
        // The bind attempts use the original host, wildcard included, rather than the loopback
        // address used for connecting.
        if (firstBindError != null) {
            try {
                Thread.sleep(45)
            } catch (_: InterruptedException) {
                /* ignore */
            }
            val bindAfterDelay = tryBindReusableServerSocket(host = trimmed, port = port)
            if (bindAfterDelay != null) {
                // Uses the exception message as the detail, with a fixed text if the message is
                // null.
                return PortProbeResult(
                    isOccupied = true,
                    listenerProtocol = PortListenerProtocol.UNKNOWN,
                    bindErrorDetail = bindAfterDelay.message ?: "Address already in use",
                )
            }
        }
        return PortProbeResult(isOccupied = false)
    }

    /** Returns true if a TCP connection to host:port succeeds within [timeoutMs]; wildcard hosts map to loopback. */
    fun isLoopbackListenerAccepting(host: String, port: Int, timeoutMs: Int = 70): Boolean {
        // Ports outside 1..65535 return false without any connection attempt.
        if (port !in 1..65535) return false
        val h = host.trim()
        // Unlike probePortOccupancy, each wildcard maps to a single loopback address of its own
        // family.
        val connectHost =
            when (h) {
                "" -> "127.0.0.1"
                "0.0.0.0" -> "127.0.0.1"
                "::" -> "::1"
                else -> host.trim()
            }
        // Refusal, timeout, an unresolvable host, and any other exception all yield false.
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(connectHost, port), timeoutMs)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Finds a free port for [host], scanning upward from just after [preferredPort] and then from 10880.
     * Skips [excludedPorts]; gives up and returns null after 250 probes.
     */
    fun findNearestFreePort(
        host: String,
        preferredPort: Int,
        excludedPorts: Set<Int> = emptySet(),
    ): Int? {
        val h = host.trim().ifEmpty { "127.0.0.1" }
        // Example: preferredPort 10888 scans 10889..65000, then 10880..10888, skipping 10888
        // itself. Example: preferredPort 80 is coerced to start at 1024, and the second range
        // 10880 until 1024 is empty.
        val startPort = (preferredPort + 1).coerceIn(1024, 65000)
        val scanOrder = (startPort..65000).asSequence() + ((10880 until startPort).asSequence())
        var tries = 0
        for (p in scanOrder) {
            // Excluded ports and the preferred port are skipped before counting, so they do not
            // use up the 250-probe budget.
            if (p in excludedPorts || p == preferredPort) continue
            tries++
            if (tries > 250) break
            // probeProtocol is false, so each candidate costs one connect attempt per host plus a
            // bind check, with no protocol handshake.
            if (!probePortOccupancy(host = h, port = p, probeProtocol = false).isOccupied) return p
        }
        return null
    }

    /**
     * Binds with SO_REUSEADDR and a backlog of 1, and the use block closes the socket at once.
     * Only a BindException is returned to the caller. Other failures, such as an unresolvable
     * host, are treated as no conflict.
     */
    private fun tryBindReusableServerSocket(host: String, port: Int): BindException? =
        try {
            ServerSocket().use { ss ->
                ss.reuseAddress = true
                ss.bind(InetSocketAddress(InetAddress.getByName(host), port), 1)
            }
            null
        } catch (e: BindException) {
            e
        } catch (_: Exception) {
            null
        }

    /** @return non-null if something accepted TCP on host:port. */
    private fun tryConnectAndFingerprint(host: String, port: Int, probeProtocol: Boolean): PortListenerProtocol? {
        // The first connection decides whether anything accepts TCP at all. If protocol probing is
        // on, it also sends a SOCKS5 greeting and inspects the reply. This value is true when the
        // connect succeeded but the reply was not recognised.
        val tcpAccepted =
            try {
                Socket().use { s ->
                    s.connect(InetSocketAddress(host, port), 130)
                    // This return leaves the whole function from inside use, which still closes
                    // the socket.
                    if (!probeProtocol) return PortListenerProtocol.TCP_ACTIVE
                    // Bounds each read to 140 ms, so a silent listener falls through to the next
                    // check quickly.
                    s.soTimeout = 140
                    val out = s.getOutputStream()
                    val input = s.getInputStream()
                    // SOCKS5 greeting: version 5, one method, no authentication
                    out.write(byteArrayOf(0x05, 0x01, 0x00))
                    out.flush()
                    val buf = ByteArray(32)
                    val read =
                        try {
                            // A read timeout or reset becomes -1, so that silence is not mistaken
                            // for a failed connect.
                            input.read(buf)
                        } catch (_: Exception) {
                            -1
                        }
                    // The first reply byte 0x05 matches the SOCKS version sent in the greeting.
                    if (read >= 2 && buf[0].toInt() == 0x05) {
                        return PortListenerProtocol.SOCKS5
                    }
                    // A server that answers the binary greeting with an HTTP error line, such as
                    // "HTTP/1.1 400", is classed as an HTTP proxy.
                    if (read >= 5) {
                        val chunk = String(buf, 0, read, Charsets.US_ASCII)
                        if (chunk.startsWith("HTTP/", ignoreCase = true)) {
                            return PortListenerProtocol.HTTP_PROXY
                        }
                    }
                }
                true
            } catch (_: Exception) {
                // Only a connect failure or an error outside the inner read lands here, and it
                // makes the function return null.
                false
            }
        if (!tcpAccepted) return null
        // A fresh connection is opened because the first one has already received the SOCKS5
        // bytes. A plain HEAD request can draw an HTTP reply from a listener that ignored the
        // greeting.
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), 110)
                s.soTimeout = 140
                val out = s.getOutputStream()
                val input = s.getInputStream()
                val probe = "HEAD / HTTP/1.0\r\n\r\n".toByteArray(Charsets.US_ASCII)
                out.write(probe)
                out.flush()
                val buf = ByteArray(32)
                val read =
                    try {
                        input.read(buf)
                    } catch (_: Exception) {
                        -1
                    }
                if (read >= 5) {
                    val chunk = String(buf, 0, read, Charsets.US_ASCII)
                    if (chunk.startsWith("HTTP/", ignoreCase = true)) {
                        return PortListenerProtocol.HTTP_PROXY
                    }
                }
            }
        } catch (_: Exception) {
            // accepted-only fingerprint still valid
        }
        // A listener that accepted the connection but sent nothing recognisable on either socket
        // is reported as a generic active TCP listener.
        return PortListenerProtocol.TCP_ACTIVE
    }
}
