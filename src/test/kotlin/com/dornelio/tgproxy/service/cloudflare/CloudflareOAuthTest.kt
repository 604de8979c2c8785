package com.dornelio.tgproxy.service.cloudflare

import android.os.Looper
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.stubs.WebStandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class CloudflareOAuthTest {
    private val web = WebStandIn()

    @After fun tearDown() { CloudflareOAuthManager.cancelActiveListener(); web.close() }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${CloudflareOAuthManager.authState.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun browserLoginCompletesThroughLoopbackCallback() {
        CloudflareNetworkClient.apiBaseUrl = "${web.baseUrl}/client/v4"
        CloudflareNetworkClient.oauthAuthorizeUrl = "${web.baseUrl}/oauth2/auth"
        CloudflareNetworkClient.oauthTokenUrl = "${web.baseUrl}/oauth2/token"
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        val account = web.accounts[web.tokens[web.issueApiToken("Alice")]]!!.apply { subdomain = "alice" }

        CloudflareOAuthManager.startAuthSession(app)
        waitFor("browser") { CloudflareOAuthManager.authState.value is ServerAuthState.WaitingCallback }
        val authUrl = shadowOf(app).nextStartedActivity.data.toString()

        // The "browser": the stand-in consents and redirects to the loopback callback on 8976.
        val page = OkHttpClient().newCall(Request.Builder().url(authUrl).build()).execute()
        assertEquals(200, page.code)
        assertTrue(page.request.url.toString().startsWith("http://localhost:8976/oauth/callback"))
        page.close()

        waitFor("login") { CloudflareOAuthManager.authState.value is ServerAuthState.Authorized }
        val prefs = app.prefsManager
        assertEquals(account.id, web.tokens[prefs.cloudflareToken])
        assertEquals(account.id, prefs.cloudflareAccountId)
        assertEquals("alice", prefs.cloudflareSubdomain)
        // The same callback a second time is refused (the code and state were spent).
        assertTrue(!CloudflareOAuthManager.processCallbackUrl(page.request.url.toString()))
    }
}
