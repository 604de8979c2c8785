/*
 * Builds the Quick Settings tile service with Robolectric and uses two clicks to start and then
 * stop the proxy on a freshly picked free port. After each click it checks that the tile state and
 * the listening port agree.
 */
package com.dornelio.tgproxy.service

import android.service.quicksettings.Tile
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ProxyTileTest {
    @Test
    fun tileTogglesProxyAndShowsItsState() {
        val app = DornelioApplication.instance
        val port = ServerSocket(0).use { it.localPort }
        app.config.bindPort = port
        app.saveConfig()
        val tile = Robolectric.buildService(ProxyTileService::class.java).create().get()

        // The test calls onStartListening before every check of qsTile.state.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // The proxy starts in the background after the click, so the test waits for both isRunning
        // and an accepting port.
        tile.onClick()
        assertTrue(Screen.until { app.proxyServer.isRunning && Screen.accepts(port) })
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onClick()
        assertTrue(Screen.until { !app.proxyServer.isRunning && !Screen.accepts(port) })
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
