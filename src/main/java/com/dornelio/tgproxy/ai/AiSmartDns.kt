/*
 * Resolves hostnames for a set of AI service domains through a chain of DNS-over-HTTPS resolvers
 * and a raw UDP DNS query, and sends every other host to the system resolver. Requests made
 * through smartDnsClient reach dohDns, which matches the host against AI_DOMAIN_SUFFIXES, reads
 * the preferred provider from the app preferences and hands off to resolveWithProvider. That
 * method first checks a shared in-memory cache keyed by provider and host. On a miss it tries its
 * strategies in a provider-specific order, caches the first non-empty answer for ten minutes, and
 * falls back to the system resolver when every strategy fails. The DoH resolvers are built lazily
 * and share one OkHttp client, and each connects to its listed bootstrap IPs, so reaching its own
 * server needs no prior lookup.
 */
package com.dornelio.tgproxy.ai

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * ══════════════════════════════════════════════════════════════════════════════
 * AiSmartDns — Многоуровневый слоистый DoH/UDP резолвер для ИИ-доменов
 *
 * Первичный путь (geohide.ru/dns-query):
 *   - Использует DoH (TLS-инкапсуляция).
 *
 * Слои резерва (вызываются при сбое основного DoH):
 *   1. UDP-рукопожатие напрямую (datagram socket на порт 53) по IP-адресам запасных узлов.
 *   2. Запасной вариант dns.dns-ai.ru/dns-query (DoH).
 *   3. Запасной вариант dns.comss.one/dns-query (DoH).
 *
 * Локальный L1-кэш RAM:
 *   TTL = 600 секунд (10 минут).
 * ══════════════════════════════════════════════════════════════════════════════
 */
object AiSmartDns {

    private const val TAG = "AiSmartDns"
    /**
     * Applied as now plus this value when a strategy succeeds; an entry past its expiry is skipped
     * on read but stays in the map until a later success overwrites it.
     */
    private const val CACHE_TTL_MS = 600_000L // 10 минут

    /**
     * Provider ids matched in resolveWithProvider. PROVIDER_AUTO has no branch of its own, so it
     * falls into the else order, which is the same order as PROVIDER_GEOHIDE.
     */
    const val PROVIDER_AUTO = "auto"
    const val PROVIDER_GEOHIDE = "geohide"
    const val PROVIDER_DNS_AI = "dns_ai"
    const val PROVIDER_COMSS = "comss"

    /** Физические бутстрап-IP адреса узлов (для обхода DNS-рекурсии) */
    val GEOHIDE_BOOTSTRAP_IPS by lazy {
        // Literal IPs parse without any network lookup. An entry that fails to parse is dropped by
        // mapNotNull, so the list can be shorter than written.
        listOf("193.233.112.88", "159.194.200.33", "37.230.192.51", "193.233.112.68", "193.233.112.67")
            .mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() }
    }
    
    val DNS_AI_BOOTSTRAP_IPS by lazy {
        listOf("45.151.102.219", "194.87.196.13")
            .mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() }
    }

    val COMSS_BOOTSTRAP_IPS by lazy {
        listOf("195.133.25.16", "212.109.195.93", "185.146.157.78", "212.109.221.20")
            .mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() }
    }

    /** Суффиксы доменов, требующих smart DNS резолва */
    val AI_DOMAIN_SUFFIXES = listOf(
        "generativelanguage.googleapis.com",
        "googleapis.com",
        "google.dev",
        "alkalimakersuite-pa.clients6.google.com",
        "api.openai.com",
        "chatgpt.com",
        "openai.com",
        "anthropic.com",
        "claude.ai",
        "openrouter.ai",
    )

    // ── DoH бутстрап-клиент ──
    private val bootstrapClient by lazy {
        // Shared by all three DoH resolvers. These short timeouts bound how long one DoH strategy
        // can stall before resolveWithProvider moves on to the next.
        OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    // ── Провайдеры DoH ──
    val geohideDoh: Dns by lazy {
        // includeIPv6(false) limits answers to IPv4 records.
        DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url("https://geohide.ru/dns-query".toHttpUrl())
            .bootstrapDnsHosts(GEOHIDE_BOOTSTRAP_IPS)
            .includeIPv6(false)
            .build()
    }
    
    val dnsAiDoh: Dns by lazy {
        DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url("https://dns.dns-ai.ru/dns-query".toHttpUrl())
            .bootstrapDnsHosts(DNS_AI_BOOTSTRAP_IPS)
            .includeIPv6(false)
            .build()
    }

    val comssDoh: Dns by lazy {
        DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url("https://dns.comss.one/dns-query".toHttpUrl())
            .bootstrapDnsHosts(COMSS_BOOTSTRAP_IPS)
            .includeIPv6(false)
            .build()
    }

    // Локальный кэш DNS
    private data class CachedDnsEntry(val addresses: List<InetAddress>, val expiresAt: Long)
    /**
     * Lookups can run on several threads at once, hence the concurrent map.
     */
    private val dnsCache = ConcurrentHashMap<String, CachedDnsEntry>()

    /**
     * Кастомный Dns для основного AI-клиента.
     * Разруливает AI-домены через выбранный smart DNS, остальные хосты — нативно.
     */
    val dohDns: Dns by lazy {
        object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                val lower = hostname.lowercase()
                // The suffix must match exactly or be preceded by a dot. For example,
                // "api.openai.com" matches "openai.com", but "notopenai.com" does not.
                val isAiDomain = AI_DOMAIN_SUFFIXES.any { lower == it || lower.endsWith(".$it") }
                
                if (isAiDomain) {
                    // If reading the preference throws, PROVIDER_GEOHIDE is used instead.
                    val prefProvider = runCatching { 
                        DornelioApplication.instance.prefsManager.getAiSmartDnsProvider() 
                    }.getOrDefault(PROVIDER_GEOHIDE)
                    
                    return resolveWithProvider(prefProvider, hostname)
                }
                
                return Dns.SYSTEM.lookup(hostname)
            }
        }
    }

    /** Общий HTTP-клиент для AI-запросов со smart DNS */
    val smartDnsClient: OkHttpClient by lazy {
        // Every connection made by this client resolves through dohDns, so hosts outside the AI
        // list still use the system resolver.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .dns(dohDns)
            .build()
    }

    /** 
     * Сырой UDP DNS фоллбэк. Резолвит через узлы GeoHide (порт 53)
     */
    fun resolveGeoHideUdp(hostname: String, timeoutMs: Int = 3000): List<InetAddress> {
        // Tries the servers in list order. A server that throws, for example on a receive timeout,
        // or that returns no A records passes the query to the next one. An empty list means all
        // of them failed.
        for (ip in GEOHIDE_BOOTSTRAP_IPS) {
            try {
                val results = queryUdpDns(hostname, ip, 53, timeoutMs)
                if (results.isNotEmpty()) {
                    return results
                }
            } catch (e: Exception) {
                AppLogger.d(TAG, "GeoHide UDP ${ip.hostAddress} failure: ${e.message}")
            }
        }
        return emptyList()
    }

    /** Отправка сырого UDP DNS-запроса и разбор ответа */
    fun queryUdpDns(hostname: String, serverIp: InetAddress, port: Int = 53, timeoutMs: Int = 3000): List<InetAddress> {
        // The socket binds any free local port. soTimeout makes receive throw instead of blocking
        // forever when no reply arrives.
        val socket = DatagramSocket()
        socket.soTimeout = timeoutMs
        try {
            val queryBytes = buildDnsQueryPacket(hostname)
            val packet = DatagramPacket(queryBytes, queryBytes.size, serverIp, port)
            socket.send(packet)

            val buffer = ByteArray(1024)
            val receivePacket = DatagramPacket(buffer, buffer.size)
            socket.receive(receivePacket) // Ждем ответ (блокирующе)

            // receivePacket.length limits parsing to the bytes actually received, not to the whole
            // 1024-byte buffer.
            return parseDnsResponsePacket(receivePacket.data, receivePacket.length)
        } finally {
            socket.close()
        }
    }

    /**
     * Builds a 12-byte header followed by the name as length-prefixed labels, a zero byte, then
     * type A and class IN. For "api.openai.com", the labels 3 api 6 openai 3 com 0 take 16 bytes,
     * so the packet is 12 + 16 + 4 = 32 bytes.
     */
    private fun buildDnsQueryPacket(hostname: String): ByteArray {
        val bos = ByteArrayOutputStream()
        val dos = DataOutputStream(bos)

        // Yields an ID from 0 to 65534.
        val id = (Math.random() * 65535).toInt()
        dos.writeShort(id)
        dos.writeShort(0x0100) // Recursion Desired
        dos.writeShort(0x0001) // QuestionsCount
        dos.writeShort(0x0000) // Answers
        dos.writeShort(0x0000) // Authority
        dos.writeShort(0x0000) // Additional

        val parts = hostname.split('.')
        for (part in parts) {
            val bytes = part.toByteArray(Charsets.US_ASCII)
            dos.writeByte(bytes.size)
            dos.write(bytes)
        }
        dos.writeByte(0x00) // Null terminator

        dos.writeShort(0x0001) // Type A
        dos.writeShort(0x0001) // Class IN

        return bos.toByteArray()
    }

    /**
     * Returns IPv4 addresses taken from the answer records. A reply shorter than the 12-byte
     * header gives an empty list. Reading past the received length throws
     * BufferUnderflowException, which the callers catch as a failed server.
     */
    private fun parseDnsResponsePacket(data: ByteArray, length: Int): List<InetAddress> {
        val addresses = mutableListOf<InetAddress>()
        if (length < 12) return addresses

        val buffer = ByteBuffer.wrap(data, 0, length)

        // Пропускаем заголовок (12 байт)
        buffer.getShort() // ID
        buffer.getShort() // Flags
        // The counts are unsigned 16-bit values; masking keeps a count above 32767 from turning
        // negative.
        val qdcount = buffer.getShort().toInt() and 0xFFFF
        val ancount = buffer.getShort().toInt() and 0xFFFF
        buffer.getShort() // Authority
        buffer.getShort() // Additional

        // Пропуск секции Q (Questions)
        for (i in 0 until qdcount) {
            skipDnsName(buffer)
            buffer.getShort() // QTYPE
            buffer.getShort() // QCLASS
        }

        // Читаем секцию A (Answers)
        for (i in 0 until ancount) {
            skipDnsName(buffer)
            val type = buffer.getShort().toInt() and 0xFFFF
            buffer.getShort() // Class
            buffer.getInt() // TTL
            val rdLength = buffer.getShort().toInt() and 0xFFFF

            // Only type 1 records with 4 bytes of data become addresses. Other records, such as
            // aliases, are stepped over by their data length.
            if (type == 0x0001 && rdLength == 4 && buffer.remaining() >= 4) {
                val ipBytes = ByteArray(4)
                buffer.get(ipBytes)
                runCatching { addresses.add(InetAddress.getByAddress(ipBytes)) }
            } else {
                // If the stated length runs past the data, the position stays put. The next
                // record's fields are then read from there.
                if (buffer.remaining() >= rdLength) {
                    buffer.position(buffer.position() + rdLength)
                }
            }
        }
        return addresses
    }

    /**
     * Skips an encoded name made of labels ended by a zero byte. A byte with both top bits set
     * starts a two-byte compression pointer that ends the name, so C0 0C consumes exactly two
     * bytes.
     */
    private fun skipDnsName(buffer: ByteBuffer) {
        while (buffer.hasRemaining()) {
            val len = buffer.get().toInt() and 0xFF
            if (len == 0) break
            if ((len and 0xC0) == 0xC0) {
                if (buffer.hasRemaining()) buffer.get()
                break
            } else {
                // Stops at a truncated label instead of moving the position past the buffer's
                // limit.
                if (buffer.remaining() < len) break
                buffer.position(buffer.position() + len)
            }
        }
    }

    /** Очистка кэша */
    fun clearCache(): Int {
        // The returned count is the size read just before clearing.
        val count = dnsCache.size
        dnsCache.clear()
        AppLogger.i(TAG, "Кэш SmartDNS принудительно очищен ($count записей)")
        return count
    }

    /** Количество записей в кэше */
    fun getCacheSize(): Int = dnsCache.size

    /** Резолв через выбранного провайдера с перебором резервных, затем системный DNS */
    fun resolveWithProvider(provider: String, hostname: String): List<InetAddress> {
        // Both parts are lowercased. For example, provider "geohide" and host "API.OpenAI.com"
        // give the key "geohide:api.openai.com".
        val cacheKey = "$provider:$hostname".lowercase()
        val now = System.currentTimeMillis()
        dnsCache[cacheKey]?.let { entry ->
            if (now < entry.expiresAt && entry.addresses.isNotEmpty()) {
                AppLogger.d(TAG, "SmartDNS (Кэш) $hostname -> ${entry.addresses.firstOrNull()?.hostAddress}")
                return entry.addresses
            }
        }

        // Each strategy is a lambda, so only the strategies actually reached perform network work.
        // The UDP step always queries the GeoHide bootstrap servers, whichever provider leads.
        val strategies = when (provider) {
            PROVIDER_DNS_AI -> listOf(
                "DNS-AI DoH" to { dnsAiDoh.lookup(hostname) },
                "GeoHide DoH" to { geohideDoh.lookup(hostname) },
                "GeoHide UDP" to { resolveGeoHideUdp(hostname) },
                "Comss.one DoH" to { comssDoh.lookup(hostname) },
            )
            PROVIDER_GEOHIDE -> listOf(
                "GeoHide DoH" to { geohideDoh.lookup(hostname) },
                "GeoHide UDP" to { resolveGeoHideUdp(hostname) },
                "DNS-AI DoH" to { dnsAiDoh.lookup(hostname) },
                "Comss.one DoH" to { comssDoh.lookup(hostname) },
            )
            PROVIDER_COMSS -> listOf(
                "Comss.one DoH" to { comssDoh.lookup(hostname) },
                "GeoHide DoH" to { geohideDoh.lookup(hostname) },
                "GeoHide UDP" to { resolveGeoHideUdp(hostname) },
                "DNS-AI DoH" to { dnsAiDoh.lookup(hostname) },
            )
            else -> listOf(
                "GeoHide DoH" to { geohideDoh.lookup(hostname) },
                "GeoHide UDP" to { resolveGeoHideUdp(hostname) },
                "DNS-AI DoH" to { dnsAiDoh.lookup(hostname) },
                "Comss.one DoH" to { comssDoh.lookup(hostname) },
            )
        }

        // Exceptions and empty results both fall through to the next strategy. Only a non-empty
        // answer is cached; failures are not.
        for ((name, strategy) in strategies) {
            try {
                val addrs = strategy()
                if (addrs.isNotEmpty()) {
                    dnsCache[cacheKey] = CachedDnsEntry(addrs, now + CACHE_TTL_MS)
                    AppLogger.d(TAG, "SmartDNS ($name) успешно отрезолвил $hostname -> ${addrs.firstOrNull()?.hostAddress}")
                    return addrs
                }
            } catch (e: Exception) {
                AppLogger.w(TAG, "SmartDNS ($name) сбой для $hostname: ${e.message}, пробуем резерв...")
            }
        }

        // The system lookup's result is not cached. Its exception for an unknown host propagates
        // to the caller.
        return Dns.SYSTEM.lookup(hostname)
    }

    /**
     * Wrappers that fix the provider; they share the same cache and fallback order as
     * resolveWithProvider.
     */
    fun resolveWithGeoHide(hostname: String): List<InetAddress> {
        return resolveWithProvider(PROVIDER_GEOHIDE, hostname)
    }

    fun resolveWithDnsAi(hostname: String): List<InetAddress> {
        return resolveWithProvider(PROVIDER_DNS_AI, hostname)
    }

    fun resolveWithComss(hostname: String): List<InetAddress> {
        return resolveWithProvider(PROVIDER_COMSS, hostname)
    }
}
