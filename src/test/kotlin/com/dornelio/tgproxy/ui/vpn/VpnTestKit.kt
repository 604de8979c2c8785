package com.dornelio.tgproxy.ui.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/**
 * VpnService.Builder as a test sees it: establish() opens a file holding one IPv4 packet as the TUN
 * descriptor (the engine reads and counts it) and keeps the builder's DNS servers and apps.
 */
@Implements(VpnService.Builder::class)
class TunBuilderShadow {
    @RealObject private lateinit var real: VpnService.Builder

    // The framework parses addresses with an Android-only InetAddress call: they are kept as given.
    @Implementation
    protected fun addAddress(address: String, prefix: Int): VpnService.Builder = real

    @Implementation
    protected fun addRoute(address: String, prefix: Int): VpnService.Builder = real

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = real.also { dns += address }

    @Implementation
    protected fun addAllowedApplication(pkg: String): VpnService.Builder = real.also { apps += "+$pkg" }

    @Implementation
    protected fun addDisallowedApplication(pkg: String): VpnService.Builder = real.also { apps += "-$pkg" }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        lastDns = dns.toList()
        lastApps = apps.toList()
        dns.clear()
        apps.clear()
        val tun = File.createTempFile("tun", ".bin").apply { writeBytes(ByteArray(28).also { it[0] = 0x45; it[3] = 28 }) }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        private val dns = mutableListOf<String>()
        private val apps = mutableListOf<String>()
        /** The DNS servers and the apps ("+" allowed, "-" disallowed) of the last establish(). */
        var lastDns: List<String> = emptyList()
        var lastApps: List<String> = emptyList()
    }
}

/** A UDP endpoint on 127.0.0.1 that sends every datagram back after [delayMs] (a server answering the handshake). */
class UdpEcho(port: Int = 0, private val delayMs: Long = 0) : java.io.Closeable {
    private val socket = java.net.DatagramSocket(port, java.net.InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort

    init {
        kotlin.concurrent.thread(isDaemon = true) {
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val p = java.net.DatagramPacket(buf, buf.size)
                try { socket.receive(p); Thread.sleep(delayMs); socket.send(p) } catch (e: Exception) { break }
            }
        }
    }

    override fun close() = socket.close()
}
