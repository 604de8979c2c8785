/*
 * Runs one OAuth sign-in attempt against the local gateway on port 8976. It first gets a bound
 * socket and a passing health check, then builds the authorization URL, verifier and state, stores
 * them, and opens the browser. Progress is published as a sequence of ServerAuthState values.
 * Every failure path releases the wake lock, and failures after the health stage also stop the
 * server.
 */
package com.dornelio.tgproxy.service.cloudflare

import android.content.Context
import kotlinx.coroutines.delay

@Suppress("LongMethod")
internal suspend fun CloudflareOAuthManager.startAuthSessionBlock(context: Context) {
    _authState.value = ServerAuthState.StartingServer
    val socketBound = startLocalServer()
    // A failed bind is tolerated if the health probe passes, because that means the port is held
    // by this app's own running server.
    if (!socketBound) {
        // Порт может быть уже занят нашим же сервером — тогда продолжаем с ним.
        val isAlreadyOurServer = probeHealthCheck()
        if (!isAlreadyOurServer) {
            _authState.value = ServerAuthState.Error(
                "Порт 8976 занят другим приложением. Освободите порт или перезапустите устройство.",
                true,
            )
            releaseWakeLock()
            return
        }
    }

    _authState.value = ServerAuthState.VerifyingHealth
    var isHealthy = false
    // Polls up to 10 times with a 120 ms pause after each miss, so the worst case is about 1.2 s
    // of waiting before giving up.
    for (i in 1..10) {
        if (probeHealthCheck()) {
            isHealthy = true
            break
        }
        delay(120)
    }

    if (!isHealthy) {
        _authState.value = ServerAuthState.Error(
            "Локальный шлюз не ответил на проверку готовности (127.0.0.1:8976).",
        )
        stopServerInternal()
        releaseWakeLock()
        return
    }

    val (authUrl, verifier, state) = buildAuthorizationData()
    activeAuthUrl = authUrl
    activeCodeVerifier = verifier
    activeExpectedState = state

    // The verifier and state are kept in private preferences as well as in fields. A write error
    // is swallowed, so the in-memory copies remain the only source.
    try {
        context.applicationContext
            .getSharedPreferences("cf_oauth_session", Context.MODE_PRIVATE)
            .edit()
            .putString("code_verifier", verifier)
            .putString("expected_state", state)
            .apply()
    } catch (_: Exception) { }

    val portalUrl = "http://localhost:8976/"
    _authState.value = ServerAuthState.ServerReady(portalUrl)

    // The server stays running only when the browser actually opened, since the callback must
    // reach it.
    val launched = launchAuthInBrowser(context, authUrl)
    if (launched) {
        _authState.value = ServerAuthState.WaitingCallback(portalUrl, authUrl)
    } else {
        _authState.value = ServerAuthState.Error("Не удалось открыть браузер для авторизации Cloudflare")
        stopServerInternal()
        releaseWakeLock()
    }
}
