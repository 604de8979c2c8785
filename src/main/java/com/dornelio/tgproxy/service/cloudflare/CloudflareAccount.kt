/*
 * Holds one Cloudflare account's id and display name, as getAccounts returns them.
 */
package com.dornelio.tgproxy.service.cloudflare

data class CloudflareAccount(
    val id: String,
    val name: String,
)
