package com.dornelio.tgproxy.ui

import android.content.Intent
import android.net.Uri
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.service.cloudflare.CloudflareNetworkClient
import com.dornelio.tgproxy.service.cloudflare.CloudflareWorkerPayload
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkerManagerTest {
    /**
     * Created once per test instance. It serves worker pings, script uploads and token checks.
     */
    private val web = WebStandIn()
    private val app get() = RuntimeEnvironment.getApplication() as DornelioApplication
    private val token = web.issueApiToken()
    /**
     * The !! fails at construction if the token has no account, so every test starts with a known
     * account.
     */
    private val acc = web.accounts[web.tokens[token]]!!

    @Before fun setUp() {
        CloudflareNetworkClient.workerUrlTemplate = "${web.baseUrl}/w/{domain}/"
        acc.subdomain = "me"
        // Only "live" has a script, enabled on the subdomain, so "live.me.workers.dev" answers the
        // ping and "dead.me.workers.dev" does not.
        acc.scripts["live"] = WebStandIn.Script("export default {}", subdomainEnabled = true)
        app.prefsManager.isOnboardingCompleted = true
    }

    @After fun tearDown() { Screen.closeLast(); web.close() }

    @Test
    fun pullDownAddPingsThenListsActivatesAndDeletes() {
        Screen.launch()
        Screen.pullDown()
        Screen.waitFor("worker manager") { "Worker manager" in Screen.texts() }

        // A live worker passes the ping, is listed and becomes the worker the proxy start uses.
        Screen.type("Worker URL", "https://live.me.workers.dev/")
        Screen.click("Save and activate")
        Screen.waitFor("live worker listed") { "live.me.workers.dev" in Screen.texts() }
        assertEquals("live.me.workers.dev", app.config.effectiveCfDomain)

        // A dead one gets the warning; "add anyway" adds it.
        Screen.type("Worker URL", "dead.me.workers.dev")
        Screen.click("Save and activate")
        Screen.waitFor("warning") { "Worker not responding" in Screen.texts() }
        // A worker that fails the ping is not saved until the warning is confirmed.
        assertFalse(app.prefsManager.getCustomWorkers().any { it.domain == "dead.me.workers.dev" })
        Screen.click("Add anyway")
        // "Add anyway" both saves the dead worker and makes it the one the proxy uses.
        assertEquals("dead.me.workers.dev", app.config.effectiveCfDomain)

        // Activating the first one again, then deleting the other after the confirm.
        val live = app.prefsManager.getCustomWorkers().first { it.domain == "live.me.workers.dev" }
        Screen.click("Use")
        assertEquals(live.id, app.prefsManager.getActiveWorkerId())
        // index = 1 picks the second Delete button. The last = true click is the confirm dialog's
        // button.
        Screen.click("Delete", index = 1)
        Screen.click("Delete", last = true)
        // The stored list must equal exactly [live], so the delete removed one entry and left the
        // other unchanged.
        assertEquals(listOf(live), app.prefsManager.getCustomWorkers())
        assertFalse("dead.me.workers.dev" in Screen.texts())
    }

    @Test
    fun cardUpdatesScriptOnCloudflareAndShowsVersion() {
        CloudflareNetworkClient.apiBaseUrl = "${web.baseUrl}/client/v4"
        app.prefsManager.addCustomWorker("Live", "live.me.workers.dev", enabled = true)
        Screen.launch()
        Screen.pullDown()
        Screen.click("Update script") // no token yet: the Deploy tab
        Screen.waitFor("deploy tab") { Screen.has("API token") }

        // A session saved directly in prefs stands in for a login. The second tap on "Update
        // script" then uploads instead of opening Deploy.
        app.prefsManager.saveCloudflareSession(token, null, acc.id, "Test account", "me")
        Screen.click("Workers")
        Screen.click("Update script")
        Screen.waitFor("version on the card") { Screen.has("Script v6") }
        assertEquals(CloudflareWorkerPayload.getWorkerScript(app), acc.scripts.getValue("live").content)
        // The stored version and the "Script v6" on the card must agree.
        assertEquals(6, app.prefsManager.getCustomWorkers().single().scriptVersion)
    }

    @Test
    fun cardOpensAddressAndSharesImportLink() {
        app.prefsManager.addCustomWorker("Live", "live.me.workers.dev", enabled = true)
        Screen.launch()
        Screen.pullDown()
        Screen.click("Open link")
        // The card opens the worker's https address without the trailing slash.
        assertEquals("https://live.me.workers.dev", shadowOf(app).nextStartedActivity.dataString)

        Screen.click("Share", index = 1) // the card's (the first is the tab)
        Screen.click("Send to a friend")
        val chooser = shadowOf(app).nextStartedActivity
        // The share goes through a chooser, so the real send intent and its text are read from
        // EXTRA_INTENT.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text must hold both the worker address and an import deep link carrying its
        // name and domain.
        assertTrue(text, "https://live.me.workers.dev" in text && "dornelio://import-worker?name=Live&domain=live.me.workers.dev" in text)
    }

    @Test
    fun deepLinkImportsAndActivatesWorker() {
        val controller = Screen.launch()
        // The deep link is delivered to the running activity through newIntent, not by a new
        // launch.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dornelio://import-worker?name=Shared&domain=live.me.workers.dev")))
        Screen.idle()
        Screen.waitFor("import dialog") { "Import worker" in Screen.texts() }
        Screen.click("", index = Screen.texts().count { it == "" } - 3) // the import button (then cancel, close)
        Screen.waitFor("imported") { app.prefsManager.getCustomWorkers().isNotEmpty() }
        val worker = app.prefsManager.getCustomWorkers().single()
        assertEquals("Shared" to "live.me.workers.dev", worker.name to worker.domain)
        // An imported worker also becomes the active one.
        assertEquals(worker.id, app.prefsManager.getActiveWorkerId())
        assertFalse("Import worker" in Screen.texts())
    }

    @Test
    fun manualTokenRefusedThenVerifiedAndSessionSaved() {
        CloudflareNetworkClient.apiBaseUrl = "${web.baseUrl}/client/v4"
        // "Alice" becomes the account's display name, and the next line gives it subdomain
        // "alice". Both show up later as "Alice · alice".
        val token = web.issueApiToken("Alice")
        val account = web.accounts[web.tokens[token]]!!.apply { subdomain = "alice" }
        Screen.launch()
        Screen.pullDown()
        Screen.click("Deploy")
        Screen.click("API token")

        Screen.type("API Token", "wrong-token")
        Screen.click("Сохранить и продолжить →")
        Screen.waitFor("error") { "Токен недействителен или отозван в панели Cloudflare" in Screen.texts() }
        // A refused token leaves no token stored.
        assertEquals(null, app.prefsManager.cloudflareToken)

        Screen.type("API Token", token)
        Screen.click("Сохранить и продолжить →")
        Screen.waitFor("session saved") { app.prefsManager.cloudflareToken == token }
        assertEquals(account.id, app.prefsManager.cloudflareAccountId)
        assertEquals("alice", app.prefsManager.cloudflareSubdomain)
        Screen.waitFor("account shown") { "Alice · alice" in Screen.texts() }
    }

    /**
     * A tall screen keeps more of the guide's lazy list laid out at once.
     */
    @Test @Config(qualifiers = "h1600dp")
    fun guideOpensFromManagerCopiesScriptAndGoesBack() {
        val controller = Screen.launch()
        Screen.pullDown()
        Screen.click("Guide")
        Screen.png(java.io.File("target/guide.png")) // drawing lays out the guide and its lazy list
        Screen.waitFor("guide") { Screen.has("Manual setup") }
        Screen.click("Copy script")
        val clipboard = app.getSystemService(android.content.ClipboardManager::class.java)
        // The copied text must be the full worker payload.
        assertEquals(CloudflareWorkerPayload.getWorkerScript(app), clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        controller.get().onBackPressedDispatcher.onBackPressed()
        Screen.waitFor("back in the manager") { !Screen.has("Manual setup") && Screen.has("Worker manager") }
    }

    @Test
    fun analyticsOpensFromManagerCountsProbesByTabAndGoesBack() {
        // One ping is run before launch, and the size of the global probe history is read after
        // it. The analytics page must show that number.
        kotlinx.coroutines.runBlocking { com.dornelio.tgproxy.service.WorkerPingTester.pingWorker("live.me.workers.dev") }
        val probes = com.dornelio.tgproxy.service.WorkerPingTester.history.size
        val controller = Screen.launch()
        Screen.pullDown()
        Screen.click("Traffic and quota stats")
        Screen.waitFor("analytics") { Screen.has("Probes: $probes") }
        Screen.click("MTProto (DC & CDN)")
        // Probes are counted by tab: the MTProto tab shows none.
        assertTrue(Screen.has("Probes: 0"))
        controller.get().onBackPressedDispatcher.onBackPressed()
        Screen.waitFor("back in the manager") { !Screen.has("Worker analytics") && Screen.has("Worker manager") }
    }
}
