// Stand-in for the three AI chat APIs the app calls (tests only), as routes of WebStandIn:
// Gemini (/v1beta: models, streamGenerateContent as SSE), OpenRouter (/api/v1: models, auth/key,
// chat/completions as SSE) and Cloudflare Workers AI (/client/v4/accounts/<id>/ai: models/search,
// run/<model> as SSE). Each reply is computed from the prompt it got and streamed in that
// provider's own format, a few words per event; a prompt that asks for diagnostics (or names a
// declared tool) gets a Gemini function call, and the tool's JSON result sent back is summarised.
package com.dornelio.tgproxy.stubs

import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class AiStandIn(private val web: WebStandIn) {
    /** Gemini and OpenRouter keys the stand-in accepts. */
    val keys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Streams the client closed before their end. */
    val abortedStreams = AtomicInteger()
    /** Prompts received, in order, per provider ("gemini", "openrouter", "cloudflare"). */
    val prompts = ConcurrentHashMap<String, MutableList<String>>()
    @Volatile var chunkDelayMs = 20L

    private val geminiModels = listOf(
        Triple("gemini-3.5-flash", "Gemini 3.5 Flash", "Stand-in flash model"),
        Triple("gemini-2.5-pro", "Gemini 2.5 Pro", "Stand-in pro model"),
        Triple("text-embedding-004", "Text Embedding 004", "Not a chat model"),
    )
    private val openRouterModels = listOf(
        Triple("deepseek/deepseek-r1:free", "DeepSeek: R1 (free)", "0"),
        Triple("mistralai/mistral-small-3.2:free", "Mistral Small 3.2 (free)", "0"),
        Triple("openai/gpt-5", "OpenAI: GPT-5", "0.00000125"),
    )
    private val cloudflareModels = listOf(
        "@cf/meta/llama-4-scout-17b-16e-instruct" to "Stand-in Llama 4 Scout",
        "@cf/deepseek-ai/deepseek-r1-distill-qwen-32b" to "Stand-in reasoning model",
    )

    init {
        web.route("GET", "/v1beta/models") { r ->
            if (r.query["key"] !in keys) return@route geminiKeyError()
            WebStandIn.Answer(200, JSONObject().put("models", JSONArray(geminiModels.map { (id, name, desc) ->
                JSONObject().put("name", "models/$id").put("displayName", name).put("description", desc)
                    .put("supportedGenerationMethods", JSONArray(listOf("generateContent", "streamGenerateContent")))
            })).toString())
        }
        // Always answers as SSE, whether or not the request adds alt=sse, unlike the Gemini API,
        // which streams a JSON array when alt=sse is absent.
        web.route("POST", "/v1beta/models/([^/:]+):streamGenerateContent") { r -> gemini(r) }
        web.route("GET", "/api/v1/models") { _ ->
            WebStandIn.Answer(200, JSONObject().put("data", JSONArray(openRouterModels.map { (id, name, price) ->
                JSONObject().put("id", id).put("name", name).put("description", "Stand-in model $id").put("context_length", 32768)
                    .put("pricing", JSONObject().put("prompt", price).put("completion", price))
            })).toString())
        }
        web.route("GET", "/api/v1/auth/key") { r ->
            if (r.bearer !in keys) openRouterError(401, "No auth credentials found") else WebStandIn.Answer(200,
                JSONObject().put("data", JSONObject().put("label", "stand-in").put("usage", 0).put("is_free_tier", true)).toString())
        }
        web.route("POST", "/api/v1/chat/completions") { r -> openRouter(r) }
        web.route("GET", "/client/v4/accounts/([^/]+)/ai/models/search") { r ->
            cloudflareAuth(r) ?: WebStandIn.Answer(200, JSONObject().put("success", true).put("result", JSONArray(
                cloudflareModels.map { (name, desc) -> JSONObject().put("name", name).put("description", desc) }
            )).toString())
        }
        web.route("POST", "/client/v4/accounts/([^/]+)/ai/run/(.+)") { r -> cloudflareAuth(r) ?: cloudflare(r) }
    }

    private fun gemini(r: WebStandIn.Req): WebStandIn.Answer {
        // Only the key query parameter is checked. The Gemini API also accepts the key in an
        // x-goog-api-key header, which here gets the invalid-key error.
        if (r.query["key"] !in keys) return geminiKeyError()
        val model = r.groups[0]
        val contents = r.json.optJSONArray("contents") ?: JSONArray()
        val prompt = contents.optJSONObject(contents.length() - 1)?.optJSONArray("parts")?.optJSONObject(0)?.optString("text").orEmpty()
        record("gemini", prompt)
        fun event(parts: JSONArray, finish: Boolean) = JSONObject().put("modelVersion", "$model-standin").put("candidates",
            JSONArray().put(JSONObject().put("content", JSONObject().put("role", "model").put("parts", parts)).apply {
                if (finish) put("finishReason", "STOP")
            })).toString()
        val declared = r.json.optJSONArray("tools")?.optJSONObject(0)?.optJSONArray("functionDeclarations")
        val toolNames = (0 until (declared?.length() ?: 0)).map { declared!!.getJSONObject(it).optString("name") }
        // A tool result comes back as the new prompt (a JSON object): that one is answered.
        val tool = if (prompt.trimStart().startsWith("{")) null else toolNames.firstOrNull { prompt.contains(it) }
            ?: toolNames.firstOrNull { it == "get_service_status" && DIAGNOSTIC.containsMatchIn(prompt) }
        if (tool != null) {
            val call = JSONObject().put("functionCall", JSONObject().put("name", tool).put("args", JSONObject()))
            return sse(listOf(event(JSONArray().put(call), true)), end = null)
        }
        val thinking = r.json.optJSONObject("generationConfig")?.optJSONObject("thinkingConfig")?.optBoolean("includeThoughts") == true
        val events = mutableListOf<String>()
        if (thinking) events.add(event(JSONArray().put(JSONObject().put("text", thought(prompt)).put("thought", true)), false))
        val pieces = pieces(reply(prompt))
        pieces.forEachIndexed { i, p -> events.add(event(JSONArray().put(JSONObject().put("text", p)), i == pieces.lastIndex)) }
        return sse(events, end = null)
    }

    private fun openRouter(r: WebStandIn.Req): WebStandIn.Answer {
        if (r.bearer !in keys) return openRouterError(401, "No auth credentials found")
        val model = r.json.optString("model")
        val messages = r.json.optJSONArray("messages") ?: JSONArray()
        val prompt = messages.optJSONObject(messages.length() - 1)?.optString("content").orEmpty()
        record("openrouter", prompt)
        fun event(delta: JSONObject) = JSONObject().put("id", "gen-standin").put("model", model)
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta))).toString()
        val events = mutableListOf<String>()
        if (model.contains("r1")) events.add(event(JSONObject().put("reasoning", thought(prompt))))
        pieces(reply(prompt)).forEach { events.add(event(JSONObject().put("content", it))) }
        // Streams SSE ending with [DONE] even when the request does not set stream to true, unlike
        // OpenRouter, which then answers with one JSON completion.
        return sse(events, end = "[DONE]")
    }

    private fun cloudflare(r: WebStandIn.Req): WebStandIn.Answer {
        val messages = r.json.optJSONArray("messages") ?: JSONArray()
        val prompt = messages.optJSONObject(messages.length() - 1)?.optString("content").orEmpty()
        record("cloudflare", prompt)
        val text = (if (r.groups[1].contains("deepseek-r1")) "<think>${thought(prompt)}</think>" else "") + reply(prompt)
        // Always streams, unlike Workers AI, which streams only when the request sets stream to
        // true and otherwise returns one JSON result object.
        return sse(pieces(text).map { JSONObject().put("response", it).toString() }, end = "[DONE]")
    }

    private fun cloudflareAuth(r: WebStandIn.Req): WebStandIn.Answer? =
        if (r.bearer != null && web.tokens[r.bearer] == r.groups[0]) null
        else WebStandIn.Answer(401, JSONObject().put("success", false)
            .put("errors", JSONArray().put(JSONObject().put("code", 10000).put("message", "Authentication error"))).toString())

    private fun geminiKeyError() = WebStandIn.Answer(400, JSONObject().put("error", JSONObject().put("code", 400)
        .put("message", "API key not valid. Please pass a valid API key.").put("status", "INVALID_ARGUMENT")).toString())

    private fun openRouterError(code: Int, message: String) =
        WebStandIn.Answer(code, JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString())

    private fun record(provider: String, prompt: String) {
        prompts.getOrPut(provider) { java.util.Collections.synchronizedList(mutableListOf()) }.add(prompt)
    }

    /** SSE events written one by one with a pause between them; a closed connection ends the stream. */
    private fun sse(events: List<String>, end: String?) = WebStandIn.Answer(200, "", "text/event-stream") { out: OutputStream ->
        try {
            (events + listOfNotNull(end)).forEach { e ->
                out.write("data: $e\n\n".toByteArray(Charsets.UTF_8))
                out.flush()
                Thread.sleep(chunkDelayMs)
            }
        } catch (e: IOException) {
            abortedStreams.incrementAndGet()
        }
    }

    companion object {
        private val DIAGNOSTIC = Regex("(?i)диагност|почему не работает|diagnos")

        /**
         * The reply: the prompt's size, or a summary of a tool result sent back as JSON; a prompt
         * asking for "N строк" gets N numbered lines after it.
         */
        fun reply(prompt: String): String {
            val json = runCatching { JSONObject(prompt) }.getOrNull()
            if (json != null) {
                return "Результат инструмента: " + json.keys().asSequence().sorted().joinToString(", ") { "$it=${json.get(it)}" }
            }
            val words = prompt.split(Regex("\\s+")).count { it.isNotBlank() }
            val lines = Regex("(\\d+)\\s*строк").find(prompt)?.groupValues?.get(1)?.toIntOrNull()?.coerceAtMost(2000) ?: 0
            return "Ответ на «${prompt.take(60)}»: $words слов, ${prompt.length} символов." +
                (1..lines).joinToString("") { "\nСтрока $it из $lines." }
        }

        fun thought(prompt: String) = "Разбор запроса из ${prompt.length} символов."

        /** Three words per piece, spaces kept, so the pieces join back into the text. */
        fun pieces(text: String): List<String> =
            Regex("\\S+\\s*").findAll(text).map { it.value }.chunked(3).map { it.joinToString("") }.toList()
    }
}
