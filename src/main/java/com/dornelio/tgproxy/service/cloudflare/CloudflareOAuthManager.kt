/*
 * Runs the browser login against Cloudflare with OAuth 2 and PKCE and publishes each step in
 * authState. startAuthSession takes a wake lock and launches the session in authScope.
 * buildAuthorizationData produces the authorization URL, verifier and state. The loopback handler
 * passes the redirect to processCallbackUrl, which a pasted URL also reaches. processCallbackUrl
 * checks the state against the in-memory session, or against the values stored under
 * cf_oauth_session, and hands the code to completeLogin. completeLogin exchanges the code, reads
 * the first account and its subdomain, and saves the session. finishSession and
 * cancelActiveListener close the tracked sockets and release the wake lock.
 */
package com.dornelio.tgproxy.service.cloudflare

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.util.Base64
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Cloudflare login in the browser (OAuth 2 with PKCE). A loopback HTTP server on port 8976
 * receives the browser's redirect; a callback URL pasted by the user is handled the same way.
 * The code is exchanged for tokens, the account and its workers.dev subdomain are read and the
 * session is saved in the preferences.
 */
object CloudflareOAuthManager {
    /**
     * Must agree with the port written in REDIRECT_URI and with the port probeHealthCheck dials.
     */
    const val PORT = 8976
    const val REDIRECT_URI = "http://localhost:8976/oauth/callback"
    /**
     * Sent as one space-separated value in the authorization query; URLEncoder turns the spaces
     * into '+'.
     */
    private const val SCOPES = "account:read user:read workers:write workers_scripts:write offline_access"
    /**
     * probeHealthCheck looks for this exact text to tell this server apart from another process
     * holding the same port.
     */
    private const val HEALTH_ANSWER = "dornelio-oauth-ok"

    /**
     * Written both from IO coroutines and from UI calls; outside code only sees the read-only
     * authState view.
     */
    internal val _authState = MutableStateFlow<ServerAuthState>(ServerAuthState.Idle)
    val authState: StateFlow<ServerAuthState> = _authState.asStateFlow()

    /**
     * SupervisorJob means a login coroutine that fails does not cancel the scope, so later
     * sessions can still launch in it.
     */
    internal val authScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read and changed only under synchronized(this) in isServerListening and stopServerInternal.
     */
    internal val activeServerSockets = mutableListOf<ServerSocket>()
    internal var serverJob: Job? = null
    internal var activeAuthUrl: String? = null
    /**
     * When the verifier or expected state is null, processCallbackUrl falls back to the copies
     * stored in preferences, for example in a new process.
     */
    internal var activeCodeVerifier: String? = null
    internal var activeExpectedState: String? = null
    /**
     * Needed only for that preferences fallback; before startAuthSession has run it is null, and
     * the fallback is skipped.
     */
    private var appContext: Context? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var sessionJob: Job? = null

    /**
     * Cancelling the previous job first keeps an older session from running alongside the new one.
     * The wake lock is taken before the launch, so the device stays awake while the user is in the
     * browser.
     */
    fun startAuthSession(context: Context) {
        appContext = context.applicationContext
        sessionJob?.cancel()
        acquireWakeLock(context)
        sessionJob = authScope.launch { startAuthSessionBlock(context) }
    }

    /**
     * Unlike finishSession, this also forgets the auth URL and the expected state and puts the
     * state back to Idle.
     */
    fun cancelActiveListener() {
        sessionJob?.cancel()
        stopServerInternal()
        releaseWakeLock()
        activeAuthUrl = null
        activeCodeVerifier = null
        activeExpectedState = null
        _authState.value = ServerAuthState.Idle
    }

    /**
     * Returns false instead of throwing when no activity can handle the URL, so the caller can
     * offer the paste path. FLAG_ACTIVITY_NEW_TASK is needed because context need not be an
     * activity.
     */
    fun launchAuthInBrowser(context: Context, url: String): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        AppLogger.w("CloudflareOAuth", "No browser for the login page (${e.message})")
        false
    }

    /**
     * Takes a redirect URL (from the loopback server or pasted by the user). Returns false when it
     * carries no code or its state does not match the session; otherwise the exchange starts.
     */
    fun processCallbackUrl(url: String): Boolean {
        // A URL that fails to parse and a URL with no query both give false; trim() tolerates
        // spaces around a pasted link.
        val params = try {
            parseQuery(URI(url.trim()).rawQuery ?: return false)
        } catch (_: Exception) {
            return false
        }
        // Example: for "...?code=abc&state=xyz" the code is "abc"; an empty "code=" is refused.
        val code = params["code"]?.takeIf { it.isNotBlank() } ?: return false
        val saved = appContext?.getSharedPreferences("cf_oauth_session", Context.MODE_PRIVATE)
        // In-memory values win; preferences are read only when the field is null.
        val expectedState = activeExpectedState ?: saved?.getString("expected_state", null)
        val verifier = activeCodeVerifier ?: saved?.getString("code_verifier", null)
        // An exact match is required. A callback without a state parameter never passes, because
        // expectedState is non-null at this point.
        if (expectedState == null || verifier == null || params["state"] != expectedState) return false
        // A code is used once: a second delivery of the same callback is refused.
        activeExpectedState = null
        // The saved copy is cleared too, so the preferences fallback cannot revive the state for a
        // second delivery.
        saved?.edit()?.clear()?.apply()
        // The exchange runs in authScope, so the loopback handler can answer the browser at once
        // instead of waiting for the network.
        authScope.launch { completeLogin(code, verifier) }
        return true
    }

    /**
     * A refresh grant against the same token endpoint; parsing and failure handling are those of
     * tokenRequest.
     */
    suspend fun refreshTokens(refreshToken: String): OAuthResult = tokenRequest(
        FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", refreshToken)
            .add("client_id", CloudflareNetworkClient.oauthClientId)
            .build(),
    )

    /**
     * Moves authState to ExchangingTokens and then to Authorized or Error; every path ends in
     * finishSession.
     */
    private suspend fun completeLogin(code: String, verifier: String) {
        _authState.value = ServerAuthState.ExchangingTokens
        val result = tokenRequest(
            FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", REDIRECT_URI)
                .add("client_id", CloudflareNetworkClient.oauthClientId)
                .add("code_verifier", verifier)
                .build(),
        )
        // OAuthResult has only Success and Failure, so the cast cannot fail here.
        if (result !is OAuthResult.Success) {
            _authState.value = ServerAuthState.Error((result as OAuthResult.Failure).message)
            finishSession()
            return
        }
        val tokens = result.tokens
        // Only the first account returned is used. A failed call and an empty list both end in the
        // error below.
        val account = CloudflareApiClient.getAccounts(tokens.accessToken).getOrNull()?.firstOrNull()
        if (account == null) {
            _authState.value = ServerAuthState.Error("Не удалось получить аккаунт Cloudflare")
            finishSession()
            return
        }
        // A subdomain that cannot be read does not stop the login; an empty string is saved in its
        // place.
        val subdomain = CloudflareApiClient.getSubdomain(tokens.accessToken, account.id).getOrNull() ?: ""
        DornelioApplication.instance.prefsManager.saveCloudflareSession(
            tokens.accessToken,
            tokens.refreshToken,
            account.id,
            account.name,
            subdomain,
        )
        _authState.value = ServerAuthState.Authorized(account.name)
        finishSession()
    }

    /**
     * Posts the form through executeWithFallback on the IO dispatcher and turns every outcome,
     * exceptions included, into an OAuthResult.
     */
    private suspend fun tokenRequest(form: FormBody): OAuthResult = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(CloudflareNetworkClient.oauthTokenUrl).post(form).build()
        try {
            CloudflareNetworkClient.executeWithFallback(request).use { response ->
                val body = response.body?.string() ?: ""
                // A body that is not JSON becomes an empty object, so the checks below see blank
                // fields instead of throwing.
                val json = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
                val access = json.optString("access_token")
                // A 2xx reply with no access_token also counts as a failure. The reason prefers
                // error_description over error. When both are blank, trim drops the trailing
                // space, leaving for example "HTTP 400".
                if (!response.isSuccessful || access.isBlank()) {
                    val reason = json.optString("error_description").ifBlank { json.optString("error") }
                    OAuthResult.Failure("Ошибка обмена токена: HTTP ${response.code} $reason".trim())
                } else {
                    // A missing expires_in defaults to 3600 seconds, a missing token_type to
                    // Bearer, and a blank refresh_token to null.
                    OAuthResult.Success(
                        CloudflareOAuthTokens(
                            accessToken = access,
                            refreshToken = json.optString("refresh_token").ifBlank { null },
                            expiresInSeconds = json.optLong("expires_in", 3600),
                            tokenType = json.optString("token_type").ifBlank { "Bearer" },
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            OAuthResult.Failure("Ошибка обмена токена: ${e.message}")
        }
    }

    /**
     * Leaves authState as the caller set it and keeps activeAuthUrl, so the portal page can still
     * show the link.
     */
    private fun finishSession() {
        stopServerInternal()
        releaseWakeLock()
        activeCodeVerifier = null
    }

    internal suspend fun startLocalServer(): Boolean = startLocalServerBlock()

    /**
     * True when at least one tracked socket is bound and not yet closed.
     */
    internal fun isServerListening(): Boolean =
        synchronized(this) { activeServerSockets.any { it.isBound && !it.isClosed } }

    /**
     * A ServerSocket's accept() throws once the socket is closed, which job cancellation alone
     * does not cause; so the sockets are closed under the lock before the job is cancelled.
     */
    internal fun stopServerInternal() {
        synchronized(this) {
            activeServerSockets.forEach { try { it.close() } catch (_: Exception) {} }
            activeServerSockets.clear()
        }
        serverJob?.cancel()
        serverJob = null
    }

    /**
     * Uses a 500 ms connect timeout and a 1 s read timeout. readText waits for end of stream,
     * which comes because the handler closes after replying. Any failure counts as not healthy.
     */
    internal suspend fun probeHealthCheck(): Boolean = withContext(Dispatchers.IO) {
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress("127.0.0.1", PORT), 500)
                s.soTimeout = 1000
                s.getOutputStream().write("GET /health HTTP/1.0\r\nHost: localhost\r\n\r\n".toByteArray())
                s.getInputStream().bufferedReader().readText().contains(HEALTH_ANSWER)
            }
        } catch (_: Exception) {
            false
        }
    }

    /** Answers the health check, the portal page and the OAuth redirect. */
    internal fun handleClientConnection(client: Socket) {
        // Only the request line is read; headers are ignored. The 5 s read timeout stops a silent
        // client from holding the handler.
        client.use { socket ->
            socket.soTimeout = 5000
            val requestLine = socket.getInputStream().bufferedReader().readLine() ?: return
            // From "GET /oauth/callback?code=a&state=b HTTP/1.1" the target is
            // "/oauth/callback?code=a&state=b" and the path is "/oauth/callback". A line without a
            // second token falls back to "/".
            val target = requestLine.split(" ").getOrNull(1) ?: "/"
            val path = target.substringBefore('?')
            // The callback target is rebuilt into a full localhost URL, so it goes through the
            // same checks as a pasted link.
            val (status, body) = when (path) {
                "/health" -> "200 OK" to HEALTH_ANSWER
                "/oauth/callback" -> if (processCallbackUrl("http://localhost:$PORT$target")) {
                    "200 OK" to "<html><body><h3>Cloudflare: вход выполнен. Вернитесь в приложение.</h3></body></html>"
                } else {
                    "400 Bad Request" to "<html><body><h3>Неверная ссылка авторизации</h3></body></html>"
                }
                "/" -> "200 OK" to "<html><body><a href=\"${activeAuthUrl ?: ""}\">Войти в Cloudflare</a></body></html>"
                else -> "404 Not Found" to "not found"
            }
            // Content-Length counts UTF-8 bytes (Kotlin's default charset for toByteArray), not
            // characters, which matters because the pages contain Cyrillic text.
            val bytes = body.toByteArray()
            val head = "HTTP/1.1 $status\r\nContent-Type: text/html; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
            socket.getOutputStream().apply { write(head.toByteArray()); write(bytes); flush() }
        }
    }

    /**
     * Returns (authorization URL, verifier, state). The verifier is 48 random bytes in unpadded
     * base64url, which is 64 characters. The challenge is the SHA-256 of the verifier's text, also
     * base64url, sent with method S256. The state is 16 random bytes, which is 22 characters.
     */
    internal fun buildAuthorizationData(): Triple<String, String, String> {
        val random = SecureRandom()
        val verifier = base64Url(ByteArray(48).also { random.nextBytes(it) })
        val state = base64Url(ByteArray(16).also { random.nextBytes(it) })
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val query = mapOf(
            "response_type" to "code",
            "client_id" to CloudflareNetworkClient.oauthClientId,
            "redirect_uri" to REDIRECT_URI,
            "scope" to SCOPES,
            "state" to state,
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
        ).entries.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        return Triple("${CloudflareNetworkClient.oauthAuthorizeUrl}?$query", verifier, state)
    }

    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Splits on '&' and on each pair's first '='. A pair without '=' gets an empty value, and a
     * repeated key keeps its last value because associate overwrites.
     */
    private fun parseQuery(query: String): Map<String, String> = query.split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    /**
     * Any earlier lock is released first. The 10-minute timeout frees the lock even if no finish
     * path runs, and turning off reference counting means one release frees it.
     */
    private fun acquireWakeLock(context: Context) {
        releaseWakeLock()
        val pm = context.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Dornelio:CloudflareOAuth").apply {
            setReferenceCounted(false)
            acquire(10 * 60 * 1000L)
        }
    }

    /**
     * The isHeld check skips a lock whose timeout has already run out.
     */
    internal fun releaseWakeLock() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }
}
