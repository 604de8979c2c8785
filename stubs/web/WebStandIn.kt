// Stand-in for the web services the app calls (tests only): the Cloudflare API v4 and OAuth,
// and the workers.dev hosts (under /w/<domain>/). One HTTP server on 127.0.0.1 with a route
// per endpoint; accounts, tokens, subdomains and deployed scripts live in memory and every
// answer is computed from the request. The release feed (releases list with each APK's SHA-256
// computed from the bytes it holds, and the APK downloads) too, and the speed test endpoints (trace,
// download bodies of the asked size, upload). Other helpers add further routes.
package com.dornelio.tgproxy.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class WebStandIn : AutoCloseable {
    class Script(val content: String, var subdomainEnabled: Boolean = false)
    class Account(val id: String, val name: String) {
        var subdomain: String? = null
        val scripts = ConcurrentHashMap<String, Script>()
    }
    class Req(val ex: HttpExchange, val groups: List<String>) {
        val method: String = ex.requestMethod
        val body: ByteArray = ex.requestBody.readBytes()
        val query: Map<String, String> = parseForm(ex.requestURI.rawQuery ?: "")
        val form: Map<String, String> by lazy { parseForm(String(body)) }
        val json: JSONObject by lazy { JSONObject(String(body).ifBlank { "{}" }) }
        val bearer: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    }
    class Answer(val status: Int, val body: String, val type: String = "application/json", val location: String? = null,
                 val raw: ByteArray? = null, val stream: ((java.io.OutputStream) -> Unit)? = null)
    private class Route(val method: String, val path: Regex, val handle: (Req) -> Answer)

    val accounts = ConcurrentHashMap<String, Account>()
    /** Bearer tokens the API accepts (API tokens and OAuth access tokens), each bound to an account. */
    val tokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, Pair<String, String>>() // code -> (challenge, account id)
    private val routes = mutableListOf<Route>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The AI chat APIs (Gemini, OpenRouter, Workers AI), see AiStandIn. */
    val ai = AiStandIn(this)

    init {
        cloudflareRoutes()
        releaseRoutes()
        speedRoutes()
        // Streamed answers hold their thread, so each exchange gets its own.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/") { ex -> dispatch(ex) }
        server.start()
    }

    fun route(method: String, path: String, handle: (Req) -> Answer) {
        synchronized(routes) { routes.add(Route(method, Regex(path), handle)) }
    }

    /** A new account with a valid API token for it; returns the token. */
    fun issueApiToken(accountName: String = "Test account"): String {
        val acc = Account(UUID.randomUUID().toString().replace("-", ""), accountName)
        accounts[acc.id] = acc
        return UUID.randomUUID().toString().also { tokens[it] = acc.id }
    }

    private fun cloudflareRoutes() {
        val v4 = "/client/v4"
        // The bearer token itself is put in id, unlike Cloudflare's verify endpoint, which returns
        // the token's own identifier rather than its secret value.
        route("GET", "$v4/user/tokens/verify") { r ->
            authed(r) { ok(JSONObject().put("id", r.bearer).put("status", "active")) }
        }
        route("GET", "$v4/accounts") { r ->
            authed(r) { acc -> ok(JSONArray().put(JSONObject().put("id", acc.id).put("name", acc.name))) }
        }
        route("GET", "$v4/accounts/([^/]+)/workers/subdomain") { r ->
            account(r) { acc ->
                acc.subdomain?.let { ok(JSONObject().put("subdomain", it)) }
                    ?: error(404, 10007, "This account does not have a workers.dev subdomain")
            }
        }
        route("PUT", "$v4/accounts/([^/]+)/workers/subdomain") { r ->
            account(r) { acc ->
                val wanted = r.json.optString("subdomain")
                when {
                    !Regex("^[a-z0-9]([a-z0-9-]{1,61}[a-z0-9])?$").matches(wanted) -> error(400, 10032, "Invalid subdomain")
                    accounts.values.any { it !== acc && it.subdomain == wanted } -> error(409, 10036, "Subdomain unavailable")
                    else -> { acc.subdomain = wanted; ok(JSONObject().put("subdomain", wanted)) }
                }
            }
        }
        route("GET", "$v4/accounts/([^/]+)/workers/scripts") { r ->
            account(r) { acc -> ok(JSONArray(acc.scripts.keys.sorted().map { JSONObject().put("id", it) })) }
        }
        route("PUT", "$v4/accounts/([^/]+)/workers/scripts/([^/]+)") { r ->
            account(r) { acc ->
                val type = r.ex.requestHeaders.getFirst("Content-Type") ?: ""
                val parts = multipart(r.body, type.substringAfter("boundary=", ""))
                val main = parts["metadata"]?.let { JSONObject(it).optString("main_module") }
                val code = main?.let { parts[it] }
                if (code.isNullOrBlank()) {
                    error(400, 10021, "No such module: $main")
                } else {
                    val name = r.groups[1]
                    acc.scripts[name] = Script(code, acc.scripts[name]?.subdomainEnabled ?: false)
                    ok(JSONObject().put("id", name).put("size", code.length))
                }
            }
        }
        route("POST", "$v4/accounts/([^/]+)/workers/scripts/([^/]+)/subdomain") { r ->
            account(r) { acc ->
                val script = acc.scripts[r.groups[1]]
                if (script == null) error(404, 10007, "Worker not found") else {
                    script.subdomainEnabled = r.json.optBoolean("enabled", false)
                    ok(JSONObject().put("enabled", script.subdomainEnabled))
                }
            }
        }
        // OAuth: the "user" consents at once to the first account (or a new one); the code is
        // bound to the PKCE challenge and answered by a redirect to redirect_uri.
        route("GET", "/oauth2/auth") { r ->
            val redirect = r.query["redirect_uri"] ?: return@route Answer(400, "redirect_uri required", "text/plain")
            if (r.query["code_challenge_method"] != "S256" || r.query["response_type"] != "code") {
                return@route Answer(400, "PKCE S256 code flow required", "text/plain")
            }
            // The code is issued at once, with no login or consent page and no check of client_id
            // or of redirect_uri, unlike a real authorization server.
            val acc = accounts.values.firstOrNull() ?: Account(UUID.randomUUID().toString(), "OAuth account").also { accounts[it.id] = it }
            val code = UUID.randomUUID().toString()
            codes[code] = (r.query["code_challenge"] ?: "") to acc.id
            val state = URLEncoder.encode(r.query["state"] ?: "", "UTF-8")
            Answer(302, "", "text/plain", "$redirect?code=$code&state=$state")
        }
        route("POST", "/oauth2/token") { r ->
            val accountId = when (r.form["grant_type"]) {
                "authorization_code" -> {
                    val (challenge, acc) = codes.remove(r.form["code"]) ?: return@route oauthError("invalid_grant")
                    val digest = MessageDigest.getInstance("SHA-256").digest((r.form["code_verifier"] ?: "").toByteArray())
                    if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != challenge) return@route oauthError("invalid_grant")
                    acc
                }
                "refresh_token" -> refreshTokens.remove(r.form["refresh_token"]) ?: return@route oauthError("invalid_grant")
                else -> return@route oauthError("unsupported_grant_type")
            }
            val access = UUID.randomUUID().toString()
            val refresh = UUID.randomUUID().toString()
            tokens[access] = accountId
            refreshTokens[refresh] = accountId
            Answer(200, JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", 3600).put("token_type", "bearer").toString())
        }
        // workers.dev: <script>.<subdomain>.workers.dev answers while the script is deployed and
        // its subdomain route enabled.
        route("GET", "/w/([^/]+)/.*") { r ->
            val host = r.groups[0]
            val live = accounts.values.any { acc ->
                acc.subdomain != null && host.endsWith(".${acc.subdomain}.workers.dev") &&
                    acc.scripts[host.removeSuffix(".${acc.subdomain}.workers.dev")]?.subdomainEnabled == true
            }
            if (live) Answer(200, "ok\n", "text/plain") else Answer(404, "There is nothing here yet", "text/plain")
        }
    }

    /** A published release of the app: its notes and APK files (name -> bytes). */
    class Release(val tag: String, val notes: String, val apks: MutableMap<String, ByteArray>, val digests: Map<String, String>)
    /** The release feed, newest first. */
    val releases = java.util.concurrent.CopyOnWriteArrayList<Release>()

    /** Publishes a release; each APK's SHA-256 is computed now from its bytes, as the feed lists it. */
    fun publishRelease(tag: String, notes: String, apks: Map<String, ByteArray>): Release {
        val digests = apks.mapValues { (_, b) -> MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) } }
        return Release(tag, notes, apks.toMutableMap(), digests).also { releases.add(0, it) }
    }

    /** The release feed (GitHub releases API form) and the APK downloads it links to. */
    private fun releaseRoutes() {
        // Returns every release in one answer and ignores page and per_page, unlike the GitHub
        // API, which pages this list at 30 per page by default.
        route("GET", "/repos/([^/]+)/([^/]+)/releases") { r ->
            val list = JSONArray(releases.map { rel ->
                JSONObject().put("tag_name", rel.tag).put("name", rel.tag).put("body", rel.notes)
                    .put("draft", false).put("prerelease", false)
                    .put("html_url", "$baseUrl/${r.groups[0]}/${r.groups[1]}/releases/tag/${rel.tag}")
                    .put("assets", JSONArray(rel.apks.map { (name, bytes) ->
                        JSONObject().put("name", name).put("size", bytes.size)
                            .put("digest", "sha256:${rel.digests[name]}")
                            .put("browser_download_url", "$baseUrl/releases/download/${rel.tag}/$name")
                    }))
            })
            Answer(200, list.toString())
        }
        route("GET", "/releases/download/([^/]+)/([^/]+)") { r ->
            val bytes = releases.firstOrNull { it.tag == r.groups[0] }?.apks?.get(r.groups[1])
            if (bytes == null) Answer(404, "Not Found", "text/plain")
            else Answer(200, "", "application/vnd.android.package-archive", raw = bytes)
        }
    }

    /** Speed test endpoints: a trace naming this stand-in's colo, download bodies of the asked size, uploads counted. */
    val uploadedBytes = java.util.concurrent.atomic.AtomicLong()
    private fun speedRoutes() {
        // Answers only ip and a fixed colo of LCL, unlike Cloudflare's /cdn-cgi/trace, which also
        // lists fields such as h, ts, loc and tls.
        route("GET", "/cdn-cgi/trace") { r -> Answer(200, "ip=${r.ex.remoteAddress.address.hostAddress}\ncolo=LCL\n", "text/plain") }
        route("GET", "/__down") { r ->
            val n = r.query["bytes"]?.toLongOrNull() ?: 0L
            Answer(200, "", "application/octet-stream", stream = { out ->
                val buf = ByteArray(64 * 1024)
                var left = n
                while (left > 0) { val k = minOf(left, buf.size.toLong()).toInt(); out.write(buf, 0, k); left -= k }
            })
        }
        route("POST", "/__up") { r -> uploadedBytes.addAndGet(r.body.size.toLong()); Answer(200, "{\"received\":${r.body.size}}") }
    }

    private fun authed(r: Req, body: (Account) -> Answer): Answer {
        val acc = r.bearer?.let { tokens[it] }?.let { accounts[it] }
        return if (acc == null) error(401, 1000, "Invalid API Token") else body(acc)
    }

    private fun account(r: Req, body: (Account) -> Answer): Answer = authed(r) { acc ->
        if (acc.id != r.groups[0]) error(403, 10000, "Authentication error") else body(acc)
    }

    /**
     * Success bodies carry no result_info block, which Cloudflare's paged list answers such as
     * /accounts include.
     */
    private fun ok(result: Any) = Answer(200, JSONObject().put("success", true).put("errors", JSONArray())
        .put("messages", JSONArray()).put("result", result).toString())

    private fun error(status: Int, code: Int, message: String) = Answer(status, JSONObject().put("success", false)
        .put("errors", JSONArray().put(JSONObject().put("code", code).put("message", message)))
        .put("result", JSONObject.NULL).toString())

    private fun oauthError(error: String) = Answer(400, JSONObject().put("error", error).toString())

    private fun dispatch(ex: HttpExchange) {
        val path = ex.requestURI.path
        val match = synchronized(routes) { routes.toList() }.firstNotNullOfOrNull { route ->
            if (route.method != ex.requestMethod) null else route.path.matchEntire(path)?.let { route to it }
        }
        val answer = try {
            match?.let { (route, m) -> route.handle(Req(ex, m.groupValues.drop(1))) }
                ?: Answer(404, "no route for ${ex.requestMethod} $path", "text/plain")
        } catch (e: Exception) {
            Answer(500, "stand-in error: $e", "text/plain")
        }
        answer.stream?.let { write ->
            ex.responseHeaders.add("Content-Type", answer.type)
            ex.sendResponseHeaders(answer.status, 0)
            try { ex.responseBody.use { write(it) } } catch (_: java.io.IOException) { }
            return
        }
        val bytes = answer.raw ?: answer.body.toByteArray()
        ex.responseHeaders.add("Content-Type", answer.type)
        answer.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    override fun close() = server.stop(0)

    companion object {
        fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

        /** Form-data parts by name (text only). */
        fun multipart(body: ByteArray, boundary: String): Map<String, String> {
            if (boundary.isEmpty()) return emptyMap()
            return String(body, Charsets.UTF_8).split("--$boundary").mapNotNull { part ->
                val head = part.substringBefore("\r\n\r\n", "")
                val name = Regex("name=\"([^\"]+)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
                name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            }.toMap()
        }
    }
}
