/*
 * Starts and stops the application's proxy server on real loopback ports under Robolectric and
 * checks what it reports. Each test writes a port into app.config before server.start and then
 * probes that port with a plain socket. tearDown stops the server after every test, so a listener
 * left open by a failed assertion cannot hold its port into the next test. The checks cover the
 * MTProto listener's native connection count, an address-in-use failure, and a SOCKS5 password
 * refusal.
 */
package com.dornelio.tgproxy.core

import org.robolectric.RuntimeEnvironment
import com.dornelio.tgproxy.DornelioApplication
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class LocalProxyServerTest {
    private val app = RuntimeEnvironment.getApplication() as DornelioApplication
    /**
     * A getter, so each use reads app.proxyServer again instead of keeping the value seen when the
     * test object was built.
     */
    private val server get() = app.proxyServer
    /**
     * The system temp directory, passed to start as its directory argument.
     */
    private val cache = File(System.getProperty("java.io.tmpdir"))

    @After
    fun tearDown() = server.stop()

    /**
     * Binds port 0 so the OS picks a free port, then closes the socket and returns the number;
     * another socket could take the port before start binds it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * True only if a TCP connect to the loopback port completes within 500 ms; any exception, such
     * as a refusal or a timeout, counts as closed.
     */
    private fun accepts(port: Int) = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500); true }
    } catch (e: Exception) {
        false
    }

    /**
     * Polls check up to 100 times with 50 ms sleeps, about five seconds in all, then tries once
     * more.
     */
    private fun waitFor(check: () -> Boolean): Boolean {
        repeat(100) { if (check()) return true; Thread.sleep(50) }
        return check()
    }

    @Test
    fun mtprotoListenerOpensCountsAndCloses() {
        val port = freePort()
        app.config.bindPort = port
        assertTrue(server.start(cache))
        assertTrue(accepts(port))
        // The native stats reach total_connections 1 only after the probe from accepts has been
        // counted, which can lag behind the connect, hence the polling.
        assertTrue(waitFor { NativeProxy.getStats().orEmpty().contains("\"total_connections\":1") })
        server.stop()
        assertFalse(server.isRunning)
        assertFalse(accepts(port))
    }

    @Test
    fun portHeldByAnotherListenerIsReportedAsAddrInUse() {
        // The held socket keeps the port bound for the whole block, so start must fail and
        // classify the failure as ADDR_IN_USE.
        ServerSocket(0).use { held ->
            app.config.bindPort = held.localPort
            assertFalse(server.start(cache))
            assertEquals(StartFailureKind.ADDR_IN_USE, server.lastStartFailure.value?.kind)
            assertFalse(server.isRunning)
        }
    }

    @Test
    fun socks5RejectsAWrongPassword() {
        val port = freePort()
        app.config.proxyModeName = ProxyMode.SOCKS5.name
        app.config.socks5Port = port
        app.config.socks5Username = "alice"
        app.config.socks5Password = "s3cret"
        assertTrue(server.start(cache))
        // SOCKS5 greeting: version 5, one method, method 2 (username/password); the reply 5,2
        // means the server chose that method.
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write(byteArrayOf(5, 1, 2))
            assertArrayEquals(byteArrayOf(5, 2), s.getInputStream().readNBytes(2))
            // Username/password subnegotiation: version 1, length 5 and the name, length 6 and a
            // wrong password; reply status 1 is a refusal.
            s.getOutputStream().write(byteArrayOf(1, 5) + "alice".toByteArray() + byteArrayOf(6) + "wrong!".toByteArray())
            assertArrayEquals(byteArrayOf(1, 1), s.getInputStream().readNBytes(2))
        }
    }
}
