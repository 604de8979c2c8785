package com.dornelio.tgproxy.core

/**
 * A Cloudflare worker the proxy can use as its uplink. Custom workers are the user's own; the
 * developer workers ship with the app. scriptVersion is the worker script version last deployed
 * from the app (0 when unknown).
 */
data class WorkerProfile(
    val id: String,
    val name: String,
    val domain: String,
    val enabled: Boolean = true,
    val recommendedConnections: Int = 6,
    val isCustom: Boolean = true,
    val scriptVersion: Int = 0,
)
