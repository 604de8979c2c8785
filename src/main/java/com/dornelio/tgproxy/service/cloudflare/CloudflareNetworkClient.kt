package com.dornelio.tgproxy.service.cloudflare

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The one place that knows where Cloudflare is: the API base, the OAuth endpoints and how a
 * worker's address is formed. A run or a test points these at a local stand-in.
 */
object CloudflareNetworkClient {
    @Volatile var apiBaseUrl = "https://api.cloudflare.com/client/v4"
    @Volatile var oauthAuthorizeUrl = "https://dash.cloudflare.com/oauth2/auth"
    @Volatile var oauthTokenUrl = "https://dash.cloudflare.com/oauth2/token"
    @Volatile var oauthClientId = "54d11594-84e4-41aa-b438-e81b8fa78ee7"

    /** "{domain}" is replaced by the worker's host. */
    @Volatile var workerUrlTemplate = "https://{domain}/"

    fun workerUrl(domain: String): String = workerUrlTemplate.replace("{domain}", domain)

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // Second try after an I/O failure: a fresh connection pool and IPv4 addresses first, for
    // networks where the IPv6 route to Cloudflare is broken.
    private val fallbackClient: OkHttpClient = client.newBuilder()
        .connectionPool(okhttp3.ConnectionPool())
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                Dns.SYSTEM.lookup(hostname).sortedBy { if (it is Inet4Address) 0 else 1 }
        })
        .build()

    /**
     * Runs the request; on an I/O failure it is tried once more through the fallback client.
     * onCall receives each call made, so the caller can cancel it. The caller closes the response.
     */
    fun executeWithFallback(request: Request, onCall: (okhttp3.Call) -> Unit = {}): Response {
        val call = client.newCall(request).also(onCall)
        return try {
            call.execute()
        } catch (e: IOException) {
            // A call cancelled by its owner is not retried.
            if (call.isCanceled()) throw e
            fallbackClient.newCall(request).also(onCall).execute()
        }
    }
}
