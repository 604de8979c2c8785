/*
 * Talks to the OpenRouter HTTP API over OkHttp in two ways: loading a filtered model catalog and
 * streaming a chat completion. fetchAvailableModels first asks the key endpoint whether the
 * account has paid credits, then downloads the catalog, keeps free models (or all of them when
 * credits exist), sorts free ones first and falls back to POPULAR_MODELS on any problem.
 * sendMessageStream builds an OpenAI-style messages array, posts it with streaming on, reads
 * Server-Sent Event lines and splits each delta into answer text and thought text, passing every
 * piece to onChunk. The call in flight is kept in currentCall so cancelCurrent can abort it from
 * another thread, and HTTP errors become readable text through parseErrorMessage.
 */
package com.dornelio.tgproxy.ai

import com.dornelio.tgproxy.core.AppLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for interacting with the OpenRouter API.
 * Supports OpenAI-compatible streaming completions directly via pure OkHttp.
 */
class OpenRouterAiClient {

    companion object {
        private const val TAG = "OpenRouterAiClient"
        /**
         * Every endpoint URL is built by appending a path to this value, and it is volatile so a
         * reassignment is seen by requests built on IO dispatcher threads.
         */
        @Volatile internal var BASE_URL = "https://openrouter.ai/api/v1"
        private const val REFERER = "https://relay-app.example"
        private const val APP_TITLE = "Example Relay App"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * Fallback catalog returned whenever the catalog request fails, answers with a non-2xx
         * code, cannot be parsed, or leaves no model after filtering.
         */
        val POPULAR_MODELS = listOf(
            OpenRouterModelInfo(
                id = "deepseek/deepseek-r1:free",
                displayName = "DeepSeek R1 (Free)",
                description = "Бесплатная флагманская модель с открытыми цепочками логических рассуждений"
            ),
            OpenRouterModelInfo(
                id = "meta-llama/llama-3.3-70b-instruct:free",
                displayName = "Meta Llama 3.3 70B (Free)",
                description = "Бесплатная открытая модель общего назначения с высокой точностью"
            ),
            OpenRouterModelInfo(
                id = "google/gemini-2.0-flash-exp:free",
                displayName = "Google Gemini 2.0 Flash (Free)",
                description = "Бесплатная быстрая генерация с поддержкой мультимодальности"
            ),
            OpenRouterModelInfo(
                id = "qwen/qwen-2.5-72b-instruct:free",
                displayName = "Qwen 2.5 72B (Free)",
                description = "Бесплатная передовая многоязычная модель с глубоким пониманием кода"
            ),
            OpenRouterModelInfo(
                id = "anthropic/claude-3.5-sonnet",
                displayName = "Claude 3.5 Sonnet",
                description = "Флагманская модель для сложного анализа (требует баланс OpenRouter)"
            ),
            OpenRouterModelInfo(
                id = "openai/gpt-4o",
                displayName = "OpenAI GPT-4o",
                description = "Флагманская мультимодальная модель (требует баланс OpenRouter)"
            )
        )
    }

    // Отдельные клиенты для прямого подключения и умного DNS режима
    private val directClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Same timeouts as directClient, but host names are resolved through AiSmartDns.dohDns. Being
     * a separately built instance, it does not share a connection pool with directClient.
     */
    private val smartDnsClient: OkHttpClient = OkHttpClient.Builder()
        .dns(AiSmartDns.dohDns)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the streaming call of sendMessageStream while it runs. There is only one slot, so when
     * two streams overlap the later one replaces the earlier, and cancelCurrent reaches only the
     * later one.
     */
    private val currentCall = AtomicReference<Call?>(null)

    /**
     * Отменяет текущий активный стриминг-запрос.
     */
    fun cancelCurrent() {
        // getAndSet takes and clears the slot in one step, so a second cancelCurrent finds null
        // and does nothing. Cancelling makes the blocking execute or body read in
        // sendMessageStream throw, and that method then reports a CancellationException.
        val call = currentCall.getAndSet(null)
        call?.cancel()
    }

    /**
     * Возвращает нужный OkHttpClient в зависимости от выбора Smart DNS.
     */
    internal fun getClient(useSmartDns: Boolean): OkHttpClient = if (useSmartDns) smartDnsClient else directClient

    /**
     * Загружает и фильтрует список доступных моделей из каталога OpenRouter.
     * Показывает только бесплатные модели по умолчанию, либо все модели (включая платные),
     * если у пользователя активен положительный баланс кредитов в аккаунте.
     */
    suspend fun fetchAvailableModels(apiKey: String, useSmartDns: Boolean = true): Result<List<OpenRouterModelInfo>> =
        withContext(Dispatchers.IO) {
            // The catalog gets an Authorization header only when the trimmed key is non-empty, so
            // the model list can still be fetched without a key.
            val reqBuilder = Request.Builder()
                .url("$BASE_URL/models")
                .header("HTTP-Referer", REFERER)
                .header("X-Title", APP_TITLE)
                .header("Accept", "application/json")
                .get()

            val cleanKey = apiKey.trim()
            if (cleanKey.isNotEmpty()) {
                reqBuilder.header("Authorization", "Bearer $cleanKey")
            }

            // 1. Проверяем состояние баланса аккаунта, если есть ключ
            var hasPaidCredits = false
            // Any failure here, whether network, non-2xx or unparsable JSON, leaves hasPaidCredits
            // false, and the catalog is then filtered down to free models.
            if (cleanKey.isNotEmpty()) {
                try {
                    val keyAuthReq = Request.Builder()
                        .url("$BASE_URL/auth/key")
                        .header("Authorization", "Bearer $cleanKey")
                        .header("HTTP-Referer", REFERER)
                        .header("X-Title", APP_TITLE)
                        .get()
                        .build()

                    getClient(useSmartDns).newCall(keyAuthReq).execute().use { kr ->
                        if (kr.isSuccessful) {
                            // An empty body becomes an empty string, which JSONObject rejects by
                            // throwing, and the catch below absorbs it.
                            val s = kr.body?.string() ?: ""
                            val authJson = JSONObject(s)
                            val dataObj = authJson.optJSONObject("data")
                            if (dataObj != null) {
                                // A missing is_free_tier counts as free tier. Example:
                                // is_free_tier true, limit 10.0, usage 2.5 gives true; a limit of
                                // 0.0 gives false unless is_free_tier is false.
                                val isFreeTier = dataObj.optBoolean("is_free_tier", true)
                                val limit = dataObj.optDouble("limit", 0.0)
                                val usage = dataObj.optDouble("usage", 0.0)
                                hasPaidCredits = !isFreeTier || (limit > 0.0 && usage < limit)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Continue with default free-tier filtering
                }
            }

            // 2. Скачиваем каталог моделей
            try {
                // This method always returns Result.success. Error statuses return the fallback
                // list, and the early return inside use still closes the response.
                getClient(useSmartDns).newCall(reqBuilder.build()).execute().use { resp ->
                    val body = resp.body?.string() ?: ""
                    if (!resp.isSuccessful) {
                        AppLogger.w(TAG, "Ошибка каталога OpenRouter: HTTP ${resp.code} $body")
                        return@withContext Result.success(POPULAR_MODELS)
                    }

                    val json = JSONObject(body)
                    val data = json.optJSONArray("data") ?: JSONArray()
                    val models = mutableListOf<OpenRouterModelInfo>()

                    for (i in 0 until data.length()) {
                        val m = data.getJSONObject(i)
                        val id = m.optString("id", "")
                        if (id.isBlank()) continue

                        val pricing = m.optJSONObject("pricing")
                        // A missing pricing object or price counts as 0.0, so such a model is
                        // treated as free. optDouble also parses numeric strings, so a price of
                        // "0.000003" counts as paid.
                        val promptPrice = pricing?.optDouble("prompt", 0.0) ?: 0.0
                        val compPrice = pricing?.optDouble("completion", 0.0) ?: 0.0
                        // A model is free if its id ends in ":free" or both its prompt and
                        // completion prices are exactly zero.
                        val isFreeModel = id.endsWith(":free") || (promptPrice == 0.0 && compPrice == 0.0)

                        // Фильтрация по условиям
                        if (isFreeModel || hasPaidCredits) {
                            // Marks zero-priced models whose id lacks the ":free" suffix. Example:
                            // id "x/y", name "Y", both prices 0 gives "Y (Free)"; a missing name
                            // falls back to the id.
                            val name = m.optString("name", id) + if (isFreeModel && !id.endsWith(":free")) " (Free)" else ""
                            val desc = m.optString("description", "")
                            val ctx = m.optInt("context_length", 0)

                            models.add(
                                OpenRouterModelInfo(
                                    id = id,
                                    displayName = name,
                                    description = desc,
                                    contextLength = ctx
                                )
                            )
                        }
                    }

                    // Сортируем: бесплатные модели всегда выше
                    models.sortWith { a, b ->
                        val aFree = a.id.endsWith(":free") || a.displayName.contains("(Free)")
                        // The same free test as the labelling above: either the id suffix or the
                        // "(Free)" marker. Free models come first, and within each group models
                        // are ordered by case-sensitive compareTo on displayName.
                        val bFree = b.id.endsWith(":free") || b.displayName.contains("(Free)")
                        when {
                            aFree && !bFree -> -1
                            !aFree && bFree -> 1
                            else -> a.displayName.compareTo(b.displayName)
                        }
                    }

                    // An empty filtered list (for example no key and no free models) returns the
                    // fallback list instead.
                    Result.success(if (models.isEmpty()) POPULAR_MODELS else models)
                }
            } catch (e: Exception) {
                // Parse errors such as a non-JSON body land here as well as network errors, so
                // callers always get a usable list.
                AppLogger.w(TAG, "Сбой загрузки каталога OpenRouter: ${e.message}")
                Result.success(POPULAR_MODELS)
            }
        }

    /**
     * Streams responses from OpenRouter via Server-Sent Events (SSE).
     * Returns Pair(fullContent, fullThought).
     */
    suspend fun sendMessageStream(
        apiKey: String,
        model: String,
        history: List<AiChatMessage>,
        userPrompt: String,
        systemInstruction: String?,
        temperature: Float = 0.7f,
        useSmartDns: Boolean = true,
        onChunk: (String, String) -> Unit // (newContent, newThought)
    ): Result<Pair<String, String>> = withContext(Dispatchers.IO) {
        // A blank key fails before any request is built or sent.
        val cleanKey = apiKey.trim()
        if (cleanKey.isEmpty()) {
            return@withContext Result.failure(IllegalStateException("Требуется указать API-ключ OpenRouter"))
        }

        // A blank model name falls back to the default model.
        val cleanModel = model.trim().ifEmpty { "deepseek/deepseek-r1" }

        // Собираем историю сообщений в формат OpenAI
        val messagesArray = JSONArray()

        // 1. Системная инструкция
        if (!systemInstruction.isNullOrBlank()) {
            // The system message goes first and is sent only when the instruction is non-blank.
            messagesArray.put(
                JSONObject().apply {
                    put("role", "system")
                    put("content", systemInstruction)
                }
            )
        }

        // 2. История чата
        val contextHistory = history.takeLast(16)
        // Only the last 16 history entries are taken, and blank ones are skipped after slicing, so
        // fewer than 16 may be sent. isUser maps to "user", everything else to "assistant".
        for (msg in contextHistory) {
            if (msg.text.isBlank()) continue
            val role = if (msg.isUser) "user" else "assistant"
            messagesArray.put(
                JSONObject().apply {
                    put("role", role)
                    put("content", msg.text)
                }
            )
        }

        // 3. Текущий запрос пользователя
        messagesArray.put(
            JSONObject().apply {
                put("role", "user")
                // The new prompt is always appended last, even if it is blank.
                put("content", userPrompt)
            }
        )

        // Тело запроса
        val requestJson = JSONObject().apply {
            put("model", cleanModel)
            put("messages", messagesArray)
            put("stream", true) // Включаем потоковый режим SSE
            put("temperature", temperature.toDouble())
        }

        val request = Request.Builder()
            .url("$BASE_URL/chat/completions")
            .header("Authorization", "Bearer $cleanKey")
            .header("HTTP-Referer", REFERER)
            .header("X-Title", APP_TITLE)
            .header("Content-Type", "application/json")
            .header("Accept", "text/event-stream")
            .post(requestJson.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val call = getClient(useSmartDns).newCall(request)
        // Stored before execute so cancelCurrent can abort the request while it is connecting as
        // well as while it is streaming.
        currentCall.set(call)

        try {
            // execute blocks the IO thread. Cancelling the coroutine alone does not stop it; only
            // cancelCurrent does.
            val response = call.execute()
            // The error body is read before closing, and parseErrorMessage turns it into the
            // failure text.
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: ""
                response.close()
                val errorMsg = parseErrorMessage(errorBody, response.code)
                return@withContext Result.failure(IllegalStateException(errorMsg))
            }

            val responseBody = response.body ?: return@withContext Result.failure(
                IllegalStateException("Пустой ответ от сервера OpenRouter")
            )

            val reader = BufferedReader(InputStreamReader(responseBody.byteStream(), Charsets.UTF_8))
            val fullText = StringBuilder()
            val fullThought = StringBuilder()
            // Kept outside the line loop so a <think> opened in one chunk still sends text to the
            // thought until a later chunk closes it.
            var isInsideThinkBlock = false

            // The lines label lets the [DONE] check leave the whole read, and use then closes the
            // stream, which also releases the response.
            reader.use lines@{ r ->
                r.lineSequence().forEach { line ->
                    val trimmedLine = line.trim()
                    // Blank lines separate events, lines starting with ":" are SSE comments, and
                    // other fields such as event: or id: are ignored; only data: lines carry JSON.
                    if (trimmedLine.isEmpty()) return@forEach
                    if (trimmedLine.startsWith(":")) return@forEach // Пропускаем комментарии/пинги
                    if (!trimmedLine.startsWith("data:")) return@forEach

                    val dataStr = trimmedLine.removePrefix("data:").trim()
                    // The [DONE] marker ends reading even if more bytes would follow.
                    if (dataStr == "[DONE]") return@lines

                    try {
                        val chunkObj = JSONObject(dataStr)
                        // Only the first choice is read. Chunks with no choices or no delta are
                        // skipped silently.
                        val choices = chunkObj.optJSONArray("choices") ?: return@forEach
                        if (choices.length() == 0) return@forEach

                        val delta = choices.getJSONObject(0).optJSONObject("delta") ?: return@forEach

                        // 1. Нативные мысли (поле reasoning)
                        val reasoningPiece = delta.optString("reasoning", "")
                        // Text in a separate reasoning field goes straight to the thought, with an
                        // empty content argument.
                        if (reasoningPiece.isNotEmpty()) {
                            fullThought.append(reasoningPiece)
                            onChunk("", reasoningPiece)
                        }

                        // 2. Обычный контент (может содержать теги <think>...</think>)
                        val contentPiece = delta.optString("content", "")
                        if (contentPiece.isEmpty()) return@forEach

                        // Парсим теги <think> на лету
                        var remaining = contentPiece
                        // Splits one piece across the tag states. Example: starting outside,
                        // "Hi<think>plan</think>ok" emits "Hi" as text, then "plan" as thought,
                        // then "ok" as text, and ends outside the block.
                        while (remaining.isNotEmpty()) {
                            if (!isInsideThinkBlock) {
                                val thinkStart = remaining.indexOf("<think>")
                                if (thinkStart == -1) {
                                    fullText.append(remaining)
                                    onChunk(remaining, "")
                                    remaining = ""
                                } else {
                                    val textBefore = remaining.substring(0, thinkStart)
                                    if (textBefore.isNotEmpty()) {
                                        fullText.append(textBefore)
                                        onChunk(textBefore, "")
                                    }
                                    isInsideThinkBlock = true
                                    // 7 is the length of "<think>", so the tag itself never
                                    // reaches the output.
                                    remaining = remaining.substring(thinkStart + 7)
                                }
                            } else {
                                val thinkEnd = remaining.indexOf("</think>")
                                if (thinkEnd == -1) {
                                    fullThought.append(remaining)
                                    onChunk("", remaining)
                                    remaining = ""
                                } else {
                                    val thoughtText = remaining.substring(0, thinkEnd)
                                    if (thoughtText.isNotEmpty()) {
                                        fullThought.append(thoughtText)
                                        onChunk("", thoughtText)
                                    }
                                    isInsideThinkBlock = false
                                    // 8 is the length of "</think>", so the closing tag is dropped
                                    // as well.
                                    remaining = remaining.substring(thinkEnd + 8)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A malformed chunk is logged and skipped, and the stream carries on with
                        // the next line.
                        AppLogger.w(TAG, "Сбой разбора чанка OpenRouter: ${e.message}")
                    }
                }
            }

            // Also returned when the stream ends without a [DONE] marker, holding whatever text
            // and thought arrived.
            Result.success(Pair(fullText.toString(), fullThought.toString()))
        } catch (e: Exception) {
            // After cancelCurrent the call reports isCanceled, so the thrown I/O error is replaced
            // by a CancellationException inside a Result rather than thrown.
            if (call.isCanceled()) {
                Result.failure(CancellationException("Запрос отменен пользователем"))
            } else {
                AppLogger.e(TAG, "Ошибка соединения OpenRouter: ${e.message}", e)
                Result.failure(e)
            }
        } finally {
            // compareAndSet clears the slot only if it still holds this call, so a newer stream's
            // call stored in the meantime is left in place.
            currentCall.compareAndSet(call, null)
        }
    }

    /**
     * Uses error.message from a JSON body when it is non-blank, giving for example "OpenRouter
     * (404): ...". Otherwise, or when the body is not JSON, it falls back to the fixed text for
     * the code.
     */
    internal fun parseErrorMessage(body: String, code: Int): String {
        return try {
            val json = JSONObject(body)
            val error = json.optJSONObject("error")
            val message = error?.optString("message", "")
            if (!message.isNullOrBlank()) "OpenRouter ($code): $message" else defaultErrorText(code)
        } catch (e: Exception) {
            defaultErrorText(code)
        }
    }

    private fun defaultErrorText(code: Int): String {
        // Codes 401, 402, 403, 429 and 500/502/503 get specific messages; any other code gets the
        // generic text with the code included.
        return when (code) {
            401 -> "Неверный API-ключ OpenRouter (HTTP 401 Unauthorized)"
            402 -> "Недостаточно средств на балансе аккаунта OpenRouter (HTTP 402 Payment Required)"
            403 -> "Доступ к модели ограничен или запрещен (HTTP 403 Forbidden)"
            429 -> "Превышен лимит запросов OpenRouter (HTTP 429 Too Many Requests)"
            500, 502, 503 -> "Сервер OpenRouter временно недоступен (HTTP $code)"
            else -> "Сбой обращения к OpenRouter (HTTP $code)"
        }
    }
}
