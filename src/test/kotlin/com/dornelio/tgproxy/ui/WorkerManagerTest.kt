package com.dornelio.tgproxy.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.service.cloudflare.CloudflareNetworkClient
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class WorkerManagerTest {
    private val web = WebStandIn()

    @After fun tearDown() = web.close()

    @Test
    fun addPingsThenListsActivatesAndDeletes() {
        CloudflareNetworkClient.workerUrlTemplate = "${web.baseUrl}/w/{domain}/"
        val acc = web.accounts[web.tokens[web.issueApiToken()]]!!
        acc.subdomain = "me"
        acc.scripts["live"] = WebStandIn.Script("export default {}", subdomainEnabled = true)
        val app = DornelioApplication.instance
        com.dornelio.tgproxy.Screen.resetCompose()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            WorkerManagerScreen(mutableStateOf(ManagerSection.WORKERS), mutableStateOf(ProxyMode.SOCKS5), {}, {})
        }
        val ui = ComposeProbe(activity)
        ui.idle()

        // A live worker passes the ping, is listed and becomes the worker the proxy start uses.
        ui.type("Wm add field url", "https://live.me.workers.dev/")
        ui.click("Wm btn save activate")
        ui.waitFor("live worker saved") { app.prefsManager.getCustomWorkers().isNotEmpty() }
        ui.waitFor("live worker listed") { ui.has("live.me.workers.dev") }
        assertEquals("live.me.workers.dev", app.config.effectiveCfDomain)

        // A dead one gets the warning; "add anyway" adds it.
        ui.type("Wm add field url", "dead.me.workers.dev")
        ui.click("Wm btn save activate")
        ui.waitFor("warning") { ui.has("Wm conn warning header") }
        assertFalse(app.prefsManager.getCustomWorkers().any { it.domain == "dead.me.workers.dev" })
        ui.click("Wm err title mirror")
        assertEquals("dead.me.workers.dev", app.config.effectiveCfDomain)

        // Activating the first one again, then deleting the other after the confirm.
        val live = app.prefsManager.getCustomWorkers().first { it.domain == "live.me.workers.dev" }
        ui.click("Socks5 onboard step1 btn use selected")
        assertEquals(live.id, app.prefsManager.getActiveWorkerId())
        ui.click("Wm btn delete node", index = 1) // the dead worker's card
        ui.click("Worker confirm delete btn")
        assertEquals(listOf(live), app.prefsManager.getCustomWorkers())
        assertFalse(ui.has("dead.me.workers.dev"))
    }
}
