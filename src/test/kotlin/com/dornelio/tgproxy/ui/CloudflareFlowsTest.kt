package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.service.cloudflare.CloudflareNetworkClient
import com.dornelio.tgproxy.service.cloudflare.CloudflareOAuthManager
import com.dornelio.tgproxy.service.cloudflare.ServerAuthState
import com.dornelio.tgproxy.stubs.WebStandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Cloudflare account flows of the worker manager's deploy tab, against the web stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudflareFlowsTest {
    private val web = WebStandIn()
    private val app get() = RuntimeEnvironment.getApplication() as DornelioApplication

    @Before fun setUp() {
        CloudflareNetworkClient.apiBaseUrl = "${web.baseUrl}/client/v4"
        CloudflareNetworkClient.oauthAuthorizeUrl = "${web.baseUrl}/oauth2/auth"
        CloudflareNetworkClient.oauthTokenUrl = "${web.baseUrl}/oauth2/token"
        CloudflareNetworkClient.workerUrlTemplate = "${web.baseUrl}/w/{domain}/"
        app.prefsManager.isOnboardingCompleted = true
    }

    @After fun tearDown() { CloudflareOAuthManager.cancelActiveListener(); Screen.closeLast(); web.close() }

    /** Home pull-down, deploy tab, the SOCKS5 onboarding dialog. */
    private fun openOnboarding() {
        Screen.launch()
        Screen.pullDown()
        Screen.click("Wm tab deploy")
        Screen.click("Wm tab deploy", index = 1)
        Screen.waitFor("onboarding") { Screen.has("Socks5 onboard title") }
    }

    @Test
    fun browserLoginThroughLoopbackCallbackThenAccountSheetLogsOut() {
        val account = web.accounts[web.tokens[web.issueApiToken("Alice")]]!!.apply { subdomain = "alice" }
        openOnboarding()
        Screen.click("Socks5 onboard step1 btn deploy") // not signed in: the auth sheet
        Screen.click("Socks5 cf auth login btn")
        Screen.waitFor("browser") { CloudflareOAuthManager.authState.value is ServerAuthState.WaitingCallback }
        val authUrl = shadowOf(app).nextStartedActivity.data.toString()

        // The "browser": the stand-in consents and redirects to the loopback callback on 8976.
        val page = OkHttpClient().newCall(Request.Builder().url(authUrl).build()).execute()
        assertTrue(page.request.url.toString().startsWith("http://localhost:8976/oauth/callback?code="))
        page.close()
        Screen.waitFor("login") { CloudflareOAuthManager.authState.value is ServerAuthState.Authorized }
        assertEquals(account.id, web.tokens[app.prefsManager.cloudflareToken])
        assertEquals("alice", app.prefsManager.cloudflareSubdomain)

        // The signed-in account opens its manage sheet; logging out clears the session.
        Screen.waitFor("account row") { Screen.has("Alice · alice") }
        Screen.click("Alice · alice")
        Screen.click("Cf account dialog logout")
        assertEquals(null, app.prefsManager.cloudflareToken)
    }

    @Test
    fun oneClickDeployAsksSubdomainThenUploadsEnablesAndActivates() {
        val token = web.issueApiToken("Bob")
        val account = web.accounts[web.tokens[token]]!!
        app.prefsManager.saveCloudflareSession(token, null, account.id, "Bob", "")
        openOnboarding()
        Screen.click("Socks5 onboard step1 btn deploy") // no workers.dev subdomain yet: its dialog
        Screen.waitFor("subdomain dialog") { Screen.has("Cf subdomain dialog submit") }
        Screen.typeAt("bob-node")
        Screen.click("Cf subdomain dialog submit")

        Screen.waitFor("deployed") { app.prefsManager.getActiveWorker().domain.endsWith(".bob-node.workers.dev") }
        assertEquals("bob-node", account.subdomain)
        val name = app.prefsManager.getActiveWorker().domain.substringBefore(".")
        assertTrue(account.scripts.getValue(name).subdomainEnabled)
        assertEquals(app.config.customCfDomain, "$name.bob-node.workers.dev")
    }
}
