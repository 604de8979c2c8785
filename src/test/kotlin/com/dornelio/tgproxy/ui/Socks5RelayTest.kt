/*
 * Starts the SOCKS5 proxy from its page with generated credentials and speaks SOCKS5 by hand
 * through it to a one-shot echo server. It then stops the proxy and checks that the session
 * history recorded the relayed bytes and a plausible duration. History is cleared before launch,
 * so exactly one session is expected.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.service.SessionHistoryManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class Socks5RelayTest {
    @Test
    fun socks5PageAsksCredentialsRelaysConnectToEchoServerAndHistoryClosesTheSession() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        val echo = ServerSocket(0)
        // The echo accepts one connection, reads exactly five bytes and writes them back. It runs
        // on a daemon thread so it cannot keep the JVM alive.
        thread(isDaemon = true) { echo.accept().use { s -> s.getOutputStream().write(s.getInputStream().readNBytes(5)) } }
        val port = ServerSocket(0).use { it.localPort }
        app.config.socks5Port = port
        app.saveConfig()
        app.prefsManager.isOnboardingCompleted = true
        SessionHistoryManager.clearHistory() // sessions of earlier tests' proxy runs
        Screen.launch()

        Screen.click("SOCKS5")
        Screen.click("socks5: Disconnected")
        Screen.click("Generate")
        Screen.click("Save and start")
        assertTrue(Screen.until { "socks5: Connected" in Screen.texts() && Screen.accepts(port) })

        val user = app.config.socks5Username
        val pass = app.config.socks5Password
        Socket("127.0.0.1", port).use { s ->
            val out = s.getOutputStream()
            val inp = s.getInputStream()
            // Greeting: version 5, one method, method 2 (username and password); the reply 5, 2
            // selects that method.
            out.write(byteArrayOf(5, 1, 2))
            assertArrayEquals(byteArrayOf(5, 2), inp.readNBytes(2))
            // Credentials: sub-version 1, then the user and the password, each prefixed by a
            // one-byte length; the reply 1, 0 means accepted.
            out.write(byteArrayOf(1, user.length.toByte()) + user.toByteArray() + byteArrayOf(pass.length.toByte()) + pass.toByteArray())
            assertArrayEquals(byteArrayOf(1, 0), inp.readNBytes(2))
            // CONNECT to the loopback IPv4 address, with the port written high byte first: port
            // 40000 gives bytes 156 and 64. The reply for an IPv4 bind address is ten bytes, and a
            // second byte of 0 means success.
            out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
            assertEquals(0, inp.readNBytes(10)[1].toInt())
            out.write("hello".toByteArray())
            assertEquals("hello", String(inp.readNBytes(5)))
        }
        // Stopped during the start's warm-up, once the engine's counters hold the relayed bytes.
        assertTrue(Screen.until { app.proxyServer.stats.totalBytesSent.get() > 0 })
        val on = System.currentTimeMillis()
        Screen.click("socks5: Connected")
        assertTrue(Screen.until { !Screen.accepts(port) })
        Screen.clickToolbar(1)
        val session = SessionHistoryManager.sessions.value.single()
        assertTrue(session.toString(), session.endMs in on..System.currentTimeMillis() && session.endMs - session.startMs > 500)
        // The five bytes of hello sent plus the five echoed back make the ten bytes asserted.
        assertTrue(session.toString(), session.bytesTransferred >= 10 && "Sessions: 1" in Screen.texts())
    }
}
