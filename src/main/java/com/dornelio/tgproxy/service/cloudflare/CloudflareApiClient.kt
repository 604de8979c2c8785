/*
 * Wraps Cloudflare API v4 endpoints for accounts, the workers.dev subdomain and worker scripts.
 * Each endpoint builds its request inside call, which runs it on the IO dispatcher through
 * execute. execute accepts only a 2xx JSON body with success true. It turns anything else into an
 * exception from createApiException, which separates auth failures from other errors. That
 * separation drives the retry: when preferences are passed, one auth failure triggers
 * tryRefreshToken, and the same request is built again with the new token.
 */
package com.dornelio.tgproxy.service.cloudflare

import com.dornelio.tgproxy.service.PreferencesManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cloudflare API v4 calls used by the app. Every call answers with a Result. The calls that get
 * the preferences refresh an expired OAuth session once and retry with the new token.
 */
object CloudflareApiClient {
    private val jsonType = "application/json".toMediaType()

    /**
     * The names are fully qualified so these calls reach the package-level functions of the same
     * name. Written unqualified inside the object, they would resolve to these members and call
     * themselves.
     */
    suspend fun verifyToken(token: String): Result<Boolean> =
        withContext(Dispatchers.IO) { com.dornelio.tgproxy.service.cloudflare.verifyToken(token) }

    suspend fun verifyWorkerHealth(domain: String, maxWaitSeconds: Int): Result<Boolean> =
        withContext(Dispatchers.IO) { com.dornelio.tgproxy.service.cloudflare.verifyWorkerHealth(domain, maxWaitSeconds) }

    suspend fun tryRefreshToken(prefs: PreferencesManager): String? =
        withContext(Dispatchers.IO) { com.dornelio.tgproxy.service.cloudflare.tryRefreshToken(prefs) }

    /** Makes an exception from an error answer: its first API error message and code. */
    fun createApiException(body: String, code: Int): Exception {
        // A body that is not JSON, or has no errors array, gives null, and the message falls back
        // to the HTTP status.
        val error = try {
            JSONObject(body).optJSONArray("errors")?.optJSONObject(0)
        } catch (_: Exception) {
            null
        }
        val message = if (error != null) {
            "${error.optString("message")} (${error.optInt("code")})"
        } else {
            "HTTP $code"
        }
        // Auth is decided by status or by message text. Example: status 400 with
        // {"errors":[{"code":1234,"message":"Invalid API Token"}]} gives the message "Invalid API
        // Token (1234)". That contains "invalid api token", so the result is a
        // CloudflareAuthException reading "HTTP 400: Invalid API Token (1234)".
        return if (code == 401 || code == 403 || isAuthError(message)) {
            CloudflareAuthException("HTTP $code: $message")
        } else {
            IOException("HTTP $code: $message")
        }
    }

    fun isAuthError(message: String): Boolean {
        val m = message.lowercase()
        // Substring match on the lower-cased message. The parenthesised codes match the "(code)"
        // suffix that createApiException appends.
        return listOf("(10000)", "(9109)", "(1000)", "authentication error", "invalid api token", "invalid access token", "unauthorized")
            .any { m.contains(it) }
    }

    /**
     * No preferences are passed here, so an auth failure is returned without a refresh.
     */
    suspend fun getAccounts(token: String): Result<List<CloudflareAccount>> =
        call(token, null) { t -> get(t, "/accounts") }.map { json ->
            val arr = json.optJSONArray("result") ?: JSONArray()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                CloudflareAccount(o.getString("id"), o.optString("name"))
            }
        }

    /** Success(null) when the account has no workers.dev subdomain yet. */
    suspend fun getSubdomain(token: String, accountId: String, prefs: PreferencesManager? = null): Result<String?> {
        val res = call(token, prefs) { t -> get(t, "/accounts/$accountId/workers/subdomain") }
        // The API code arrives only inside the message text, as "(code)", so it is matched there.
        // That failure is reported as success(null), and so is a blank subdomain below.
        if (res.exceptionOrNull()?.message?.contains("(10007)") == true) return Result.success(null)
        return res.map { json -> json.optJSONObject("result")?.optString("subdomain")?.takeIf { it.isNotBlank() } }
    }

    suspend fun registerSubdomain(token: String, accountId: String, subdomain: String, prefs: PreferencesManager? = null): Result<String?> =
        call(token, prefs) { t ->
            val body = JSONObject().put("subdomain", subdomain).toString().toRequestBody(jsonType)
            request(t, "/accounts/$accountId/workers/subdomain").put(body).build()
        }.map { json -> json.optJSONObject("result")?.optString("subdomain")?.takeIf { it.isNotBlank() } }

    suspend fun listWorkers(token: String, accountId: String, subdomain: String?, prefs: PreferencesManager? = null): Result<List<CloudflareWorkerSummary>> =
        call(token, prefs) { t -> get(t, "/accounts/$accountId/workers/scripts") }.map { json ->
            val arr = json.optJSONArray("result") ?: JSONArray()
            (0 until arr.length()).map { i ->
                val id = arr.getJSONObject(i).getString("id")
                // Example: script id "proxy" with subdomain "mysub" gives
                // "proxy.mysub.workers.dev". A null subdomain leaves the URL null.
                CloudflareWorkerSummary(id, subdomain?.let { "$id.$it.workers.dev" })
            }
        }

    /** Uploads the script as an ES module named worker.js. */
    suspend fun deployWorkerScript(token: String, accountId: String, scriptName: String, script: String, prefs: PreferencesManager? = null): Result<Unit> =
        call(token, prefs) { t ->
            val metadata = JSONObject()
                .put("main_module", CloudflareWorkerPayload.SCRIPT_ASSET)
                .put("compatibility_date", "2024-09-23")
                .toString()
            // Two multipart parts are sent. The metadata names the main module, and the script
            // part uses that same name as field and file name, so the module it points to is
            // present. The PUT replaces any script with that name.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("metadata", null, metadata.toRequestBody(jsonType))
                .addFormDataPart(
                    CloudflareWorkerPayload.SCRIPT_ASSET,
                    CloudflareWorkerPayload.SCRIPT_ASSET,
                    script.toRequestBody("application/javascript+module".toMediaType()),
                )
                .build()
            request(t, "/accounts/$accountId/workers/scripts/$scriptName").put(body).build()
        }.map { }

    suspend fun enableWorkerSubdomain(token: String, accountId: String, scriptName: String, prefs: PreferencesManager? = null): Result<Unit> =
        call(token, prefs) { t ->
            val body = JSONObject().put("enabled", true).toString().toRequestBody(jsonType)
            request(t, "/accounts/$accountId/workers/scripts/$scriptName/subdomain").post(body).build()
        }.map { }

    /**
     * Every request carries the token as a Bearer header and asks for JSON.
     */
    private fun request(token: String, path: String): Request.Builder = Request.Builder()
        .url(CloudflareNetworkClient.apiBaseUrl + path)
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")

    private fun get(token: String, path: String): Request = request(token, path).get().build()

    private suspend fun call(token: String, prefs: PreferencesManager?, build: (String) -> Request): Result<JSONObject> =
        withContext(Dispatchers.IO) {
            val first = execute(build(token))
            // The first result is returned as is unless preferences were given and it failed with
            // CloudflareAuthException. It is also returned when tryRefreshToken gives null.
            if (prefs == null || first.exceptionOrNull() !is CloudflareAuthException) return@withContext first
            val fresh = com.dornelio.tgproxy.service.cloudflare.tryRefreshToken(prefs) ?: return@withContext first
            // The request is built again because the token sits in its header. This second result
            // is final, so there is at most one retry.
            execute(build(fresh))
        }

    private fun execute(request: Request): Result<JSONObject> = try {
        CloudflareNetworkClient.executeWithFallback(request).use { response ->
            val body = response.body?.string() ?: ""
            val json = try { JSONObject(body) } catch (_: Exception) { null }
            // A 2xx status alone is not success: the body must parse as JSON and carry success
            // true. A 200 with success false still becomes a failure.
            if (response.isSuccessful && json != null && json.optBoolean("success", false)) {
                Result.success(json)
            } else {
                Result.failure(createApiException(body, response.code))
            }
        }
    } catch (e: Exception) {
        // Exceptions from the transport or from reading the body are returned as failures, never
        // thrown.
        Result.failure(e)
    }
}
