package com.dornelio.tgproxy.service.cloudflare

/**
 * Steps of the browser login: the loopback server starts, answers its health check, the browser
 * opens, the callback arrives and the code is exchanged for tokens.
 */
sealed class ServerAuthState {
    object Idle : ServerAuthState()
    object StartingServer : ServerAuthState()
    object VerifyingHealth : ServerAuthState()
    data class ServerReady(val portalUrl: String) : ServerAuthState()
    data class WaitingCallback(val portalUrl: String, val authUrl: String) : ServerAuthState()
    object ExchangingTokens : ServerAuthState()
    data class Authorized(val accountName: String) : ServerAuthState()
    data class Error(val message: String, val isPortBusy: Boolean = false) : ServerAuthState()
}
