package com.dornelio.tgproxy.service

import android.content.Intent
import com.dornelio.tgproxy.DornelioApplication
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class Socks5RelayTest {
    private val app get() = DornelioApplication.instance

    @After
    fun tearDown() = app.proxyServer.stop()

    @Test
    fun socks5WithCredentialsRelaysConnectToEchoServer() {
        val echo = ServerSocket(0)
        thread(isDaemon = true) { echo.accept().use { s -> s.getOutputStream().write(s.getInputStream().readNBytes(5)) } }
        val port = ServerSocket(0).use { it.localPort }
        app.config.proxyModeName = "SOCKS5"
        app.config.socks5Port = port
        app.config.socks5Username = "alice"
        app.config.socks5Password = "s3cret"
        app.saveConfig()

        val driver = ProxyDriver()
        app.startForegroundService(Intent(app, ProxyForegroundService::class.java).setAction(ProxyForegroundService.ACTION_START))
        assertTrue(driver.until { app.proxyServer.isRunning && ProxyDriver.accepts(port) })

        Socket("127.0.0.1", port).use { s ->
            val out = s.getOutputStream()
            val inp = DataInputStream(s.getInputStream())
            out.write(byteArrayOf(5, 1, 2))
            assertArrayEquals(byteArrayOf(5, 2), inp.readNBytes(2))
            out.write(byteArrayOf(1, 5) + "alice".toByteArray() + byteArrayOf(6) + "s3cret".toByteArray())
            assertArrayEquals(byteArrayOf(1, 0), inp.readNBytes(2))
            out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
            assertEquals(0, inp.readNBytes(10)[1].toInt())
            out.write("hello".toByteArray())
            assertEquals("hello", String(inp.readNBytes(5)))
        }
        assertTrue(driver.until { app.proxyServer.stats.totalBytesReceived.get() >= 5 })
    }
}
