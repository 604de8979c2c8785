/*
 * Talks to Cloudflare Workers AI over its REST API: one method lists text-generation models and
 * the other streams a chat reply. Both run on Dispatchers.IO, trim the token and account id, build
 * URLs from CloudflareNetworkClient.apiBaseUrl and send requests through executeWithFallback.
 * Listing models falls back to POPULAR_MODELS on blank credentials, HTTP errors, parse errors or
 * an empty result. Streaming builds a messages array from an optional system instruction, recent
 * history and the new prompt, then reads server-sent event lines and routes text inside <think>
 * tags to a separate reasoning stream. The streaming Call is kept in currentCall so cancelCurrent
 * can abort it from another thread.
 */
package com.dornelio.tgproxy.ai

import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.service.cloudflare.CloudflareNetworkClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class CloudflareAiClient {
    companion object {
        private const val TAG = "CloudflareAiClient"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * Built-in catalog used whenever the live catalog cannot be loaded; its first id is the
         * same default model that sendMessageStream uses when the model argument is blank.
         */
        val POPULAR_MODELS = listOf(
            CloudflareAiModelInfo(
                id = "@cf/meta/llama-3.3-70b-instruct",
                displayName = "Llama 3.3 70B Instruct",
                description = "Флагманская модель Meta общего назначения высокой точности"
            ),
            CloudflareAiModelInfo(
                id = "@cf/deepseek-ai/deepseek-r1-distill-qwen-32b",
                displayName = "DeepSeek R1 Distill 32B",
                description = "Продвинутая модель логического рассуждения (CoT Reasoning)"
            ),
            CloudflareAiModelInfo(
                id = "@cf/meta/llama-3.1-8b-instruct",
                displayName = "Llama 3.1 8B Instruct",
                description = "Быстрая и легкая модель для повседневных ответов"
            ),
            CloudflareAiModelInfo(
                id = "@cf/qwen/qwen2.5-72b-instruct",
                displayName = "Qwen 2.5 72B Instruct",
                description = "Мощная многоязычная модель с превосходным знанием кода"
            ),
            CloudflareAiModelInfo(
                id = "@cf/mistral/mistral-7b-instruct-v0.2",
                displayName = "Mistral 7B Instruct",
                description = "Компактная сбалансированная модель европейской разработки"
            )
        )
    }

    /**
     * Set only by the callback passed in sendMessageStream, so cancelCurrent cannot stop a catalog
     * request started by fetchAvailableModels.
     */
    private val currentCall = AtomicReference<Call?>(null)

    fun cancelCurrent() {
        // getAndSet(null) clears the reference in the same step as reading it, so two racing calls
        // cancel the stored Call at most once between them; with nothing stored this does nothing.
        currentCall.getAndSet(null)?.cancel()
    }

    /**
     * Загружает каталог доступных моделей через Cloudflare AI Search API.
     */
    suspend fun fetchAvailableModels(token: String, accountId: String): Result<List<CloudflareAiModelInfo>> = withContext(Dispatchers.IO) {
        val cleanToken = token.trim()
        val cleanAccountId = accountId.trim()
        // Blank credentials return the fallback list without any network request.
        if (cleanToken.isEmpty() || cleanAccountId.isEmpty()) {
            return@withContext Result.success(POPULAR_MODELS)
        }

        // The task filter is URL-encoded ("Text Generation" with %20 for the space); the trimmed
        // account id goes into the path as it is.
        val url = "${CloudflareNetworkClient.apiBaseUrl}/accounts/$cleanAccountId/ai/models/search?task=Text%20Generation"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $cleanToken")
            .header("Accept", "application/json")
            .get()
            .build()

        try {
            // use closes the response on every path. The body is read before the status check so
            // that the error text can be logged.
            CloudflareNetworkClient.executeWithFallback(request).use { response ->
                val bodyStr = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    AppLogger.w(TAG, "Ошибка каталога моделей Cloudflare: HTTP ${response.code} $bodyStr")
                    return@withContext Result.success(POPULAR_MODELS)
                }
                // Ответ Cloudflare AI Search: { "result": [ { "name": "@cf/...", "description": "..." }, ... ] }
                val json = JSONObject(bodyStr)
                // A response with no "result" array is treated as empty, which leads to the
                // fallback below.
                val resultArr = json.optJSONArray("result") ?: JSONArray()
                val models = mutableListOf<CloudflareAiModelInfo>()
                
                for (i in 0 until resultArr.length()) {
                    // getJSONObject throws if an element is not an object; the outer catch then
                    // replaces the whole list with POPULAR_MODELS.
                    val item = resultArr.getJSONObject(i)
                    val name = item.optString("name", "")
                    if (name.isBlank()) continue
                    val desc = item.optString("description", "")
                    // Example: "@cf/meta/llama-3.1-8b-instruct" loses "@cf/" and "-instruct",
                    // dashes become spaces, and each word gets its first letter capitalised,
                    // giving "Meta/llama 3.1 8b".
                    val cleanName = formatModelName(name)
                    models.add(CloudflareAiModelInfo(name, cleanName, desc))
                }
                if (models.isEmpty()) return@withContext Result.success(POPULAR_MODELS)
                Result.success(models)
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "Сбой загрузки каталога Cloudflare Workers AI: ${e.message}")
            Result.success(POPULAR_MODELS) // Fallback на предустановленные
        }
    }

    /**
     * Отправляет сообщение в Cloudflare Workers AI и читает потоковый ответ.
     * Возвращает пару (текст ответа, текст рассуждения).
     */
    suspend fun sendMessageStream(
        token: String,
        accountId: String,
        model: String,
        history: List<AiChatMessage>,
        userPrompt: String,
        systemInstruction: String?,
        onChunk: (chunkText: String, thoughtText: String) -> Unit
    ): Result<Pair<String, String>> = withContext(Dispatchers.IO) {
        val cleanToken = token.trim()
        val cleanAccountId = accountId.trim()
        // A blank model falls back to the Llama 3.3 70B id. Unlike the catalog call, missing
        // credentials below return a failure rather than a default.
        val cleanModel = model.trim().ifEmpty { "@cf/meta/llama-3.3-70b-instruct" }
        if (cleanToken.isEmpty() || cleanAccountId.isEmpty()) {
            return@withContext Result.failure(IllegalStateException("Требуется авторизация в Cloudflare"))
        }

        val messages = JSONArray()
        // Вставляем системную инструкцию
        if (!systemInstruction.isNullOrBlank()) {
            // The system message is sent first and only when the instruction has non-whitespace
            // text.
            val sys = JSONObject()
            sys.put("role", "system")
            sys.put("content", systemInstruction)
            messages.put(sys)
        }

        // Восстанавливаем короткую историю переписки
        history.takeLast(16).forEach { msg ->
            if (msg.text.isNotBlank()) {
                // The last 16 entries are taken before blank ones are skipped, so fewer than 16
                // may be sent; isUser decides between the "user" and "assistant" roles.
                val m = JSONObject()
                m.put("role", if (msg.isUser) "user" else "assistant")
                m.put("content", msg.text)
                messages.put(m)
            }
        }

        // Добавляем актуальный вопрос
        val current = JSONObject()
        // The prompt is always appended as the final user turn, even when it is empty.
        current.put("role", "user")
        current.put("content", userPrompt)
        messages.put(current)

        val body = JSONObject()
        body.put("messages", messages)
        body.put("stream", true)

        // The model id forms the end of the path with its slashes kept, for example
        // /ai/run/@cf/meta/llama-3.3-70b-instruct.
        val url = "${CloudflareNetworkClient.apiBaseUrl}/accounts/$cleanAccountId/ai/run/$cleanModel"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $cleanToken")
            .header("Content-Type", "application/json")
            .header("Accept", "text/event-stream")
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val full = StringBuilder()
        val fullThought = StringBuilder()
        // This flag persists across SSE events, so a reasoning block that spans several chunks
        // keeps going to the thought stream until its closing tag arrives.
        var insideThinkTag = false
        try {
            // The callback stores the Call it receives so cancelCurrent can abort it while lines
            // are being read.
            CloudflareNetworkClient.executeWithFallback(request) { currentCall.set(it) }.use { response ->
                if (!response.isSuccessful) {
                    val errStr = response.body?.string().orEmpty()
                    val msg = parseErrorMessage(errStr, response.code)
                    return@withContext Result.failure(Exception(msg))
                }
                
                val responseBody = response.body ?: return@withContext Result.failure(Exception("Пустой ответ от Cloudflare Workers AI"))
                val reader = BufferedReader(InputStreamReader(responseBody.byteStream()))
                var line: String? = null
                while (reader.readLine().also { line = it } != null) {
                    val trimmed = line?.trim() ?: ""
                    // Blank separator lines and SSE comment lines starting with ":" carry no data.
                    if (trimmed.isEmpty() || trimmed.startsWith(":")) continue
                    // The stream normally ends with this marker; otherwise the loop stops when the
                    // connection closes.
                    if (trimmed == "data: [DONE]") break

                    // Формат Cloudflare AI SSE: data: {"response": "текст"}
                    if (trimmed.startsWith("data:")) {
                        val dataPayload = trimmed.removePrefix("data:").trim()
                        // A payload that is not valid JSON is dropped by the empty catch and
                        // reading continues. Any exception thrown by onChunk is swallowed the same
                        // way.
                        try {
                            val chunkJson = JSONObject(dataPayload)
                            val chunkText = chunkJson.optString("response", "")
                            if (chunkText.isEmpty()) continue
                            // Текст между <think> и </think> передаётся как рассуждение, остальное — как ответ
                            var remaining = chunkText
                            // Example with the flag false: "Hi<think>plan</think>Ok" sends "Hi" as
                            // answer, "plan" as thought, then "Ok" as answer. A tag split across
                            // two chunks is not matched and stays in the current stream as text.
                            while (remaining.isNotEmpty()) {
                                if (insideThinkTag) {
                                    val thinkEnd = remaining.indexOf("</think>")
                                    if (thinkEnd != -1) {
                                        val thoughtText = remaining.substring(0, thinkEnd)
                                        if (thoughtText.isNotEmpty()) {
                                            fullThought.append(thoughtText)
                                            // onChunk receives only the new fragment; the
                                            // accumulated text lives in full and fullThought.
                                            onChunk("", thoughtText)
                                        }
                                        insideThinkTag = false
                                        // 8 is the length of "</think>", so the text after the
                                        // closing tag is processed next.
                                        remaining = remaining.substring(thinkEnd + 8)
                                    } else {
                                        fullThought.append(remaining)
                                        onChunk("", remaining)
                                        remaining = ""
                                    }
                                } else {
                                    val thinkStart = remaining.indexOf("<think>")
                                    if (thinkStart != -1) {
                                        val before = remaining.substring(0, thinkStart)
                                        if (before.isNotEmpty()) {
                                            full.append(before)
                                            onChunk(before, "")
                                        }
                                        insideThinkTag = true
                                        // 7 is the length of "<think>".
                                        remaining = remaining.substring(thinkStart + 7)
                                    } else {
                                        full.append(remaining)
                                        onChunk(remaining, "")
                                        remaining = ""
                                    }
                                }
                            }
                        } catch (_: Exception) {
                        }
                    }
                }
            }
            // Success is returned even when the stream ended without [DONE], with whatever text
            // was gathered.
            Result.success(Pair(full.toString(), fullThought.toString()))
        } catch (e: Exception) {
            // Network errors, including the IOException OkHttp raises after cancelCurrent, come
            // back as a failure rather than being thrown.
            Result.failure(e)
        }
    }

    // Формируем красивое название модели из идентификатора @cf/...
    private fun formatModelName(raw: String): String =
        raw.removePrefix("@cf/")
            .replace("-instruct", "")
            .replace("-", " ")
            .split(" ")
            .joinToString(" ") { word ->
                word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            }

    /**
     * Prefers the first errors[].message, then a top-level "message", then "HTTP <code>". For
     * example, {"errors":[{"message":"Authentication error"}]} gives "Authentication error", while
     * a non-JSON body with code 401 gives "Cloudflare Workers AI: HTTP 401".
     */
    private fun parseErrorMessage(body: String, code: Int): String {
        return try {
            val json = JSONObject(body)
            val errors = json.optJSONArray("errors")
            if (errors != null && errors.length() > 0) {
                errors.getJSONObject(0).optString("message", "HTTP $code")
            } else {
                json.optString("message", "HTTP $code")
            }
        } catch (_: Exception) { "Cloudflare Workers AI: HTTP $code" }
    }
}
