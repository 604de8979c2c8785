package com.dornelio.tgproxy.service.cloudflare

/**
 * id is the worker script name; fullDomain is its workers.dev address when the account
 * subdomain is known.
 */
data class CloudflareWorkerSummary(
    val id: String,
    val fullDomain: String?,
)
