package com.dornelio.tgproxy.service

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.InetSocketAddress
import java.net.Socket

/** Runs what Robolectric only records: service starts, then idles the main looper until [done]. */
class ProxyDriver {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ServiceController<ProxyForegroundService>? = null
    private var startId = 0

    fun until(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            pump()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun pump() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != ProxyForegroundService::class.java.name) continue
            val c = controller?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
                ?: Robolectric.buildService(ProxyForegroundService::class.java, intent).create().also { controller = it }
            c.withIntent(intent).startCommand(0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
        controller?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); controller = null } }
    }

    /** A swipe from recents: onTaskRemoved, then the service and its proxy die with the process. */
    fun kill() {
        controller?.let { it.get().onTaskRemoved(null); it.destroy() }
        controller = null
        com.dornelio.tgproxy.DornelioApplication.instance.proxyServer.stop()
    }

    companion object {
        fun accepts(port: Int): Boolean = try {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500); true }
        } catch (e: Exception) {
            false
        }
    }
}
