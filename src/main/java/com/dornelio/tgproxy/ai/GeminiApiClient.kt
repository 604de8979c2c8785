/*
 * Client for the Gemini REST API that lists the available models and streams chat replies as
 * server-sent events. Three OkHttp clients share the same timeouts but reach the network
 * differently: plain system DNS, the DoH resolver, or the app's local SOCKS5 port.
 * sendMessageStream starts on the direct or DoH client and moves to SOCKS5 after repeated network
 * failures. It builds the request from the history, the new prompt and buildRequestBody, then
 * reports cumulative thinking and answer text through onChunk. When the model asks for a function
 * call, it runs the diagnostic tool and calls itself again with the tool's JSON result. The call
 * in flight is kept in currentCall, which is how cancelCurrent on another thread stops a stream,
 * and failures come back as Result.failure with ERR_429_503_404 or ERR_400_500 prefixes.
 */
package com.dornelio.tgproxy.ai

import android.content.Context
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The instance holds no state about the conversation itself. The only mutable field is
 * currentCall, so one instance is meant to drive one stream at a time; a second concurrent stream
 * would overwrite the reference that cancelCurrent uses.
 */
class GeminiApiClient {    // Подготовка трех специализированных HTTP-клиентов под различные сетевые условия
    // 1. Обычный прямой клиент с таймаутами
    private val directClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // 2. Интеллектуальный DoH-клиент (защищает от локальных блокировок DNS-провайдера)
    private val smartDnsClient: OkHttpClient = OkHttpClient.Builder()
        .dns(com.dornelio.tgproxy.ai.AiSmartDns.dohDns)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // 3. Внутренний SOCKS5 клиент (через локальный прокси приложения)
    private val socks5Client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10888)))
        .build()

    /**
     * Set just before each streaming execute and cleared in the stream's finally block, so it is
     * non-null only while a response is being read. fetchAvailableModels never stores its call
     * here, so cancelCurrent does not affect model listing.
     */
    private val currentCall = AtomicReference<okhttp3.Call?>(null)

    /**
     * Отмена текущего потока HTTP-запроса
     */
    fun cancelCurrent() {
        // getAndSet(null) makes sure two concurrent cancels cancel the call only once. A cancelled
        // call makes execute or the SSE read throw; sendMessageStream's outer catch then sees
        // lastCall.isCanceled() and returns the failure without retrying.
        currentCall.getAndSet(null)?.cancel()
    }

    /**
     * Выбор нужного клиента
     */
    internal fun getClient(useSmartDns: Boolean): OkHttpClient {
        // Only the flag-selected clients are returned here; the SOCKS5 client is picked directly
        // inside sendMessageStream once it switches routes.
        return if (useSmartDns) smartDnsClient else directClient
    }

    /**
     * Получение списка всех доступных моделей Gemini с Google (WebApp GET models)
     */
    suspend fun fetchAvailableModels(
        apiKey: String,
        endpoint: String,
        useSmartDns: Boolean = true
    ): Result<List<GeminiModelInfo>> = withContext(Dispatchers.IO) {
        try {
            // Trailing slashes are removed so that appending "/models" cannot produce a double
            // slash. For example, an endpoint ending in "/v1beta/" becomes
            // ".../v1beta/models?key=<key>". An endpoint that already contains "?key=" is used as
            // given, with only the two placeholder forms replaced by the key.
            val baseUrl = endpoint.trimEnd('/')
            val url = if (baseUrl.contains("?key=")) {
                baseUrl.replace("?key=YOUR_KEY", "?key=$apiKey").replace("?key={}", "?key=$apiKey")
            } else {
                "$baseUrl/models?key=$apiKey"
            }

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            val client = getClient(useSmartDns)
            // This is a blocking execute, which is acceptable because the whole body runs on
            // Dispatchers.IO. Any IOException or JSON parse error below is caught at the end and
            // returned as Result.failure rather than thrown.
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                // On a non-2xx status the body is read only to extract the API's error message.
                // For example, a 403 with {"error":{"message":"X"}} becomes the failure text
                // "Ошибка 403: X".
                val errBody = response.body?.string() ?: ""
                return@withContext Result.failure(Exception("Ошибка ${response.code}: ${parseErrorMessage(errBody, response.code)}"))
            }

            // A missing body is treated as an empty object, so the models array comes out empty
            // and the fallback list below is used.
            val bodyStr = response.body?.string() ?: "{}"
            val root = JSONObject(bodyStr)
            val modelsArr = root.optJSONArray("models") ?: JSONArray()

            val availableModels = mutableListOf<GeminiModelInfo>()
            
            // Подгружаем описание и русские названия для популярных/щегольских моделей
            val knownModels = mapOf(
                "gemini-2.5-flash" to ("Gemini 2.5 Flash" to "Новейшая быстрая модель с адаптивным мышлением и поддержкой инструментов"),
                "gemini-2.5-flash-lite" to ("Gemini 2.5 Lite" to "Облегченная модель с минимальным временем отклика"),
                "gemini-2.5-pro" to ("Gemini 2.5 Pro" to "Флагманская модель для сложного инженерного анализа"),
                "gemini-2.0-flash" to ("Gemini 2.0 Flash" to "Стабильная универсальная модель с высокой скоростью генерации"),
                "gemini-1.5-flash" to ("Gemini 1.5 Flash" to "Базовая проверенная временем модель")
            )

            for (i in 0 until modelsArr.length()) {
                // Entries that are not JSON objects are skipped. The API reports names as
                // "models/<id>", so only the part after the last slash is kept as the id.
                val m = modelsArr.optJSONObject(i) ?: continue
                val nameField = m.optString("name") // модели приходят как "models/gemini-2.5-flash"
                val modelId = nameField.substringAfterLast("/")

                // Фильтруем только модели серии gemini
                if (!modelId.contains("gemini")) continue

                val info = knownModels[modelId]
                // The local table takes precedence over the API's own fields. For ids not in the
                // table, the API displayName and description are used, falling back to the bare id
                // and a generic text that shows inputTokenLimit (1000000 if absent).
                val displayNameRu = info?.first ?: m.optString("displayName", modelId)
                val descRu = info?.second ?: m.optString("description", "Нейросетевая модель Gemini (контекст: ${m.optInt("inputTokenLimit", 1000000)})")

                availableModels.add(
                    GeminiModelInfo(
                        id = modelId,
                        displayName = displayNameRu,
                        description = descRu
                    )
                )
            }

            // Если модели не пришли или ошибка парсинга - возвращаем дефолтные
            if (availableModels.isEmpty()) {
                // The fallback list is used both when the API returns no models and when none of
                // the returned ids contain "gemini".
                availableModels.addAll(POPULAR_MODELS)
            }

            // Сортировка по приоритету: Flash модели выше Pro моделей, остальное — в конец
            val sortedModels = availableModels.sortedByDescending { m ->
                getModelPriority(m.id)
            }

            // sortedByDescending is stable, so models with equal priority keep the order in which
            // the API returned them.
            Result.success(sortedModels)
        } catch (e: Exception) {
            // Every exception, including malformed JSON and network errors, ends up here as a
            // failure instead of reaching the caller.
            Result.failure(e)
        }
    }

    internal fun getModelPriority(id: String): Int {
        // The checks use substring matching in order, and the first match wins. That is why
        // "gemini-2.5-flash-lite" is tested before "gemini-2.5-flash", which it contains. Worked
        // through: "gemini-2.5-flash-lite" gives 75, "gemini-2.5-flash" gives 80,
        // "gemini-2.0-flash" gives 60 through the generic flash rule, "gemini-2.5-pro" gives 40,
        // and any other id gives 10.
        val modelId = id.lowercase(Locale.ROOT)
        return when {
            modelId.contains("gemini-3.6-flash") -> 100
            modelId.contains("gemini-3.5-flash-lite") -> 95
            modelId.contains("gemini-3.5-flash") -> 90
            modelId.contains("gemini-3.8-flash") -> 85
            modelId.contains("gemini-2.5-flash-lite") -> 75
            modelId.contains("gemini-2.5-flash") -> 80
            modelId.contains("flash") -> 60
            modelId.contains("pro") -> 40
            else -> 10
        }
    }

    /**
     * Стриминг потокового диалога с Gemini API
     */
    suspend fun sendMessageStream(
        context: Context,
        history: List<AiChatMessage>,
        userPrompt: String,
        endpoint: String,
        model: String,
        apiKey: String,
        temperature: Float,
        reasoningEnabled: Boolean,
        systemInstruction: String? = null,
        useSmartDns: Boolean = true,
        onToolCallStarted: (String) -> Unit = {},
        onToolCallFinished: (String, JSONObject) -> Unit = { _, _ -> },
        toolCallsSoFar: Int = 0,
        retriesSoFar: Int = 0,
        onChunk: (String, String) -> Unit // (thinking so far, answer so far)
    ): Result<Pair<String, String>> = withContext(Dispatchers.IO) {
        // The attempt budget is carried into the recursive call an in-stream error makes.
        var retryAttempt = retriesSoFar
        // A single counter is shared by HTTP-status retries, in-stream error retries and
        // network-exception retries. For example, two 503 retries leave retryAttempt at 2, so the
        // next network exception goes straight to the SOCKS5 route.
        val maxRetries = 3
        // This is reset only by a new invocation. Recursive calls for tool results or in-stream
        // retries start back on the direct or DoH client.
        var currentUseSocks5 = false
        // Kept outside the try block so the catch can ask whether the failed call was cancelled.
        var lastCall: okhttp3.Call? = null

        // Each pass rebuilds the URL and the request body from the same inputs. The loop is left
        // only through return; continue is used for retries.
        while (true) {
            try {
            val baseUrl = endpoint.trimEnd('/')
            // With a plain base URL, the model's streamGenerateContent method is appended with
            // alt=sse so the response arrives as "data:" lines. If the endpoint already names the
            // streaming method, only the query string is added.
            val url = if (baseUrl.contains("?key=")) {
                baseUrl.replace("?key=YOUR_KEY", "?key=$apiKey").replace("?key={}", "?key=$apiKey")
            } else {
                if (baseUrl.contains(":streamGenerateContent")) {
                    "$baseUrl?alt=sse&key=$apiKey"
                } else {
                    "$baseUrl/models/$model:streamGenerateContent?alt=sse&key=$apiKey"
                }
            }

            // Roles follow the Gemini contents format: user messages map to "user" and everything
            // else to "model".
            val contents = JSONArray()

            // Формируем содержимое истории (от старых сообщений к новым)
            for (msg in history) {
                val entry = JSONObject()
                entry.put("role", if (msg.isUser) "user" else "model")
                val parts = JSONArray()
                
                // For model messages, everything from a blank line followed by the heavy separator
                // line onward is removed before sending, so decorated output is not fed back into
                // the prompt.
                val text = if (msg.isUser) {
                    msg.text
                } else {
                    // Чистим сигнатуры "━━━━━━━━━━━━━━━━━━━━━━━━━━━━" и правее из модельных сообщений во избежание зацикливания
                    msg.text.substringBefore("\n\n━━━━━━━━━━━━━━━━━━━━━━━━━━━━").trim()
                }
                
                // Messages that are blank after cleaning are left out entirely, so no entry with
                // an empty parts array is sent.
                if (text.isNotBlank()) {
                    val partObj = JSONObject()
                    partObj.put("text", text)
                    parts.put(partObj)
                    entry.put("parts", parts)
                    contents.put(entry)
                }
            }

            // Добавляем текущее сообщение пользователя
            val currentMsg = JSONObject()
            currentMsg.put("role", "user")
            val parts = JSONArray()
            val partObj = JSONObject()

            partObj.put("text", userPrompt)
            parts.put(partObj)
            currentMsg.put("parts", parts)
            // The new prompt is always the last entry in contents, after the history.
            contents.put(currentMsg)

                // The system instruction passed in here is null on a first call, which selects the
                // built-in instruction. Tool-result recursions pass their own instruction instead.
                val body = buildRequestBody(contents, model, temperature, reasoningEnabled, systemInstruction)

                val request = Request.Builder()
                    .url(url)
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()

                // Once the catch block has switched routes, every later pass of this loop uses the
                // SOCKS5 client regardless of useSmartDns.
                val client = if (currentUseSocks5) {
                    socks5Client
                } else {
                    getClient(useSmartDns)
                }

                // The call is stored in both places: lastCall for the catch block's cancellation
                // check, and currentCall for cancelCurrent.
                val call = client.newCall(request).also { lastCall = it }
                currentCall.set(call)
                val response = call.execute()
                
                // Status errors are handled before any stream reading starts, so onChunk has
                // received only status messages at this point.
                if (!response.isSuccessful) {
                    val errBody = response.body?.string() ?: ""
                    val errCode = response.code
                    
                    // 429 and every 5xx status are retried; 404 and other 4xx statuses are not.
                    val shouldRetry = errCode == 429 || errCode == 503 || (errCode in 500..599)
                    if (shouldRetry && retryAttempt < maxRetries) {
                        retryAttempt++
                        val retryAfterSec = parseRetryAfter(response.header("Retry-After"), errBody)
                        // For 429, the wait comes from parseRetryAfter, which never returns 0 or
                        // less. Without a hint it waits 30000 ms. Other statuses wait 1.5^attempt
                        // seconds: 1500, 2250 and 3375 ms for attempts 1 to 3. The status text
                        // shows whole seconds, so 1500 ms is shown as "1 сек.".
                        val waitTimeMs = if (errCode == 429 && retryAfterSec > 0) retryAfterSec * 1000L else (1.5.pow(retryAttempt.toDouble()) * 1000).toLong()
                        
                        onChunk("Повторная попытка ($retryAttempt/$maxRetries) через ${waitTimeMs / 1000} сек. после ошибки $errCode...", "")
                        delay(waitTimeMs)
                        continue
                    }

                    // Once retries are used up, or for a 404 that is never retried, rate-limit,
                    // missing and unavailable statuses get the ERR_429_503_404 prefix. Every other
                    // status falls through to ERR_400_500.
                    if (errCode == 429 || errCode == 404 || errCode == 503) {
                        return@withContext Result.failure(
                            Exception("ERR_429_503_404: ${parseErrorMessage(errBody, errCode)}")
                        )
                    }

                    return@withContext Result.failure(
                        Exception("ERR_400_500: ${parseErrorMessage(errBody, errCode)}")
                    )
                }

                // From here on, the response is closed only by the finally block below.
                val source = response.body?.source() ?: return@withContext Result.failure(Exception("Пустое тело ответа"))

                // Both builders hold the complete text accumulated so far. onChunk always receives
                // these totals, never the individual deltas.
                var fullText = StringBuilder()
                var fullThinking = StringBuilder()
                // This starts as the requested model and is replaced by the modelVersion field of
                // any chunk. The last value seen is what the footer and the returned Pair show.
                var actualModelName = model // по умолчанию тот же

                var invalidApiKeyCount = 0
                // The count is inherited from the caller's recursion, so the limit of five applies
                // across the whole chain of tool calls and not per request.
                var toolCalls = toolCallsSoFar
                val maxToolCalls = 5

                // This controls whether the closing markup and the model footer are added when the
                // stream ends.
                var receivedThoughtPart = false

                // This try/finally guarantees that the response is closed and currentCall is
                // cleared on every exit from reading. That includes returns from inside the loop.
                // Those happen only after a recursive call has itself finished, so the original
                // response stays open while the recursion runs.
                try {
                    // Читаем стрим строка за строкой (Server-Sent Events формат)
                    while (!source.exhausted()) {
                        val line = source.readUtf8Line() ?: break
                        // SSE comment lines, event names and blank separators are all ignored;
                        // only data lines carry JSON.
                        if (!line.startsWith("data:")) continue

                        // Five characters is the length of "data:". The trim removes the optional
                        // space after the colon.
                        val dataStr = line.substring(5).trim()
                        // "[DONE]" ends the stream early, the same way a finish reason does.
                        if (dataStr == "[DONE]") break

                        // Any exception while handling one chunk skips only that chunk and reading
                        // continues. This covers malformed JSON and also exceptions thrown by the
                        // callbacks or by executeTool. Cancellation is passed on.
                        try {
                            // One JSON object per data line is expected; a line that does not
                            // parse is dropped by the catch below.
                            val obj = JSONObject(dataStr)

                            // Проверяем, есть ли ошибка внутри JSON чанка
                            if (obj.has("error")) {
                                val errObj = obj.getJSONObject("error")
                                val status = errObj.optString("status")
                                val message = errObj.optString("message")
                                
                                // An API-key complaint inside the stream is never retried and
                                // returns a failure immediately.
                                if (status == "INVALID_ARGUMENT" && message.contains("API key", ignoreCase = true)) {
                                    invalidApiKeyCount++
                                    if (invalidApiKeyCount >= 3) {
                                        // Полное зависание и ошибка
                                        return@withContext Result.failure(Exception("STREAM_HANG_API_KEY_INVALID"))
                                    }
                                    // Если пока меньше 3 раз, возвращаем ошибку
                                    return@withContext Result.failure(Exception("ERR_429_503_404: INVALID_ARGUMENT: $message"))
                                }

                                // In-stream rate-limit and server statuses are retried by
                                // restarting the whole request through recursion. That recursion
                                // carries the raised retryAttempt but starts on the non-SOCKS5
                                // client.
                                val shouldRetry = status == "RESOURCE_EXHAUSTED" || status == "UNAVAILABLE" || status == "INTERNAL"
                                if (shouldRetry && retryAttempt < maxRetries) {
                                    retryAttempt++
                                    val waitTimeMs = (1.5.pow(retryAttempt.toDouble()) * 1000).toLong()
                                    
                                    onChunk("Повторная попытка ($retryAttempt/$maxRetries) через ${waitTimeMs / 1000} сек. после ошибки $status...", "")
                                    delay(waitTimeMs)
                                    // Everything already streamed in this attempt is discarded.
                                    // The recursion sends the same history and prompt again, so
                                    // onChunk starts again from empty text.
                                    return@withContext sendMessageStream(
                                        context, history, userPrompt, endpoint, model, apiKey, temperature, reasoningEnabled, systemInstruction, useSmartDns, onToolCallStarted, onToolCallFinished, toolCallsSoFar, retryAttempt, onChunk
                                    )
                                }

                                // This is reached only after retries are used up. Any other error
                                // status in a chunk returns ERR_400_500.
                                if (status == "RESOURCE_EXHAUSTED" || status == "UNAVAILABLE" || status == "INTERNAL") {
                                    return@withContext Result.failure(Exception("ERR_429_503_404: $status: $message"))
                                }

                                // В случае выброса ошибки в теле - отдаем ошибку
                                return@withContext Result.failure(Exception("ERR_400_500: $status: $message"))
                            }

                            // Сброс счетчика ошибок, если пришел корректный чанк
                            invalidApiKeyCount = 0

                            // 1) Пробуем вытащить реальное имя модели
                            if (obj.has("modelVersion")) {
                                // optString gives an empty string when the value is JSON null, in
                                // which case the footer shows an empty model name.
                                actualModelName = obj.optString("modelVersion")
                            }

                            // 2) Извлекаем тексты/рассуждения/finishReason
                            val candidates = obj.optJSONArray("candidates")
                            // Only the first candidate is examined. A chunk without candidates
                            // gives an empty finishReason, so it is never treated as the last
                            // chunk.
                            val finishReason = if (candidates != null && candidates.length() > 0) {
                                candidates.optJSONObject(0)?.optString("finishReason") ?: ""
                            } else ""

                            // Any SAFETY-containing reason counts as last, for example "SAFETY" or
                            // "IMAGE_SAFETY"; the remaining reasons must match exactly.
                            val isLast = finishReason == "STOP" || finishReason == "MAX_TOKENS" || 
                                         finishReason.contains("SAFETY", ignoreCase = true) || 
                                         finishReason == "RECITATION" || finishReason == "LANGUAGE"

                            // Text parts and function calls of the same chunk are handled in part
                            // order. A function call returns from this invocation, so any parts
                            // after it in that chunk are never read.
                            if (candidates != null && candidates.length() > 0) {
                                val candidate = candidates.optJSONObject(0)
                                val content = candidate?.optJSONObject("content")
                                val partsArr = content?.optJSONArray("parts")

                                if (partsArr != null) {
                                    for (j in 0 until partsArr.length()) {
                                        val p = partsArr.optJSONObject(j) ?: continue
                                        
                                        // Обработка вызова FunctionCall от Gemini
                                        if (p.has("functionCall")) {
                                            val callObj = p.getJSONObject("functionCall")
                                            val name = callObj.optString("name")
                                            val args = callObj.optJSONObject("args") ?: JSONObject()

                                            // With the default inputs, the sixth requested call in
                                            // a chain stops here: the chain has already made five
                                            // calls, so toolCalls is 5. The notice is appended to
                                            // the answer and returned as success, with thinking
                                            // and answer joined by a blank line.
                                            if (toolCalls >= maxToolCalls) {
                                                val loopError = "\n\n──────────────────────────\n⚠️ Остановка цикла: Нейросеть превысила лимит вызова инструментов ($maxToolCalls шт.) для предотвращения зацикливания."
                                                fullText.append(loopError)
                                                onChunk(fullThinking.takeIf { it.isNotEmpty() }?.toString() ?: "", fullText.toString())
                                                return@withContext Result.success(
                                                    Pair(
                                                        listOfNotNull(fullThinking.takeIf { it.isNotEmpty() }?.toString(), fullText.toString()).joinToString("\n\n"),
                                                        actualModelName
                                                    )
                                                )
                                            }
                                            // The counter is raised before the tool runs, so a
                                            // tool that throws still uses up one of the five
                                            // calls. Its exception is swallowed by the per-chunk
                                            // catch and reading continues.
                                            toolCalls++
                                            onToolCallStarted(name)

                                            // Выполняем инструмент
                                            val toolResult = AiDiagnosticTools.executeTool(context, name, args)
                                            // The tool result is a JSONObject; its string form
                                            // becomes the next prompt.
                                            onToolCallFinished(name, toolResult)

                                            // Формируем ответ инструмента (функция) и делаем рекурсивный вызов
                                            val extendedHistory = history.toMutableList()
                                            // The current prompt is added to history as a user
                                            // message. The model's function-call turn is not
                                            // added, so the follow-up request sees two consecutive
                                            // user turns, the second being the tool JSON.
                                            // retriesSoFar is not passed, so the retry budget
                                            // starts again at zero in that recursion.
                                            extendedHistory.add(AiChatMessage(role = "user", text = userPrompt))

                                            // Рекурсивно генерируем следующий кусок ответа с результатами
                                            return@withContext sendMessageStream(
                                                context,
                                                extendedHistory,
                                                toolResult.toString(), // Посылаем результат как ответ от функции
                                                endpoint,
                                                model,
                                                apiKey,
                                                temperature,
                                                reasoningEnabled,
                                                "Вы — ИИ-диагностика Dornelio TG Proxy. Вы только что вызвали функцию ${name} и получили от нее метрики. Изучите полученный JSON-результат функции и поясните суть проблемы пользователю на русском языке.",
                                                useSmartDns,
                                                onToolCallStarted,
                                                onToolCallFinished,
                                                toolCalls,
                                                onChunk = onChunk
                                            )
                                        }

                                        // Разбираем части: одна часть может иметь "text" и "thought": true
                                        val t = p.optString("text", "")
                                        // A part can carry both text and thought:true. Thought
                                        // text goes only to fullThinking; everything else goes to
                                        // the answer.
                                        val isThought = p.optBoolean("thought", false)
                                        if (t.isNotEmpty()) {
                                            // Here the thinking text is passed even when it is the
                                            // only thing received so far, and the answer may still
                                            // be empty.
                                            if (isThought) {
                                                receivedThoughtPart = true
                                                fullThinking.append(t)
                                                onChunk(fullThinking.toString(), fullText.toString())
                                            } else {
                                                // Empty thinking is passed as an empty string rather
                                                // than null, so the callback always receives two
                                                // strings.
                                                fullText.append(t)
                                                onChunk(fullThinking.takeIf { it.isNotEmpty() }?.toString() ?: "", fullText.toString())
                                            }
                                        }
                                    }
                                }

                                // This is evaluated after the parts of the same chunk, so text
                                // that arrives together with the finish reason is kept.
                                if (isLast) {
                                    // The closing tag and the model footer are added only when at
                                    // least one thought part arrived. A reply without thinking
                                    // ends with no footer.
                                    if (receivedThoughtPart) {
                                        // Закрываем блок размышления
                                        if (fullThinking.isNotEmpty()) {
                                            // The thinking text gets a closing div tag, and a div
                                            // has to have been opened by whoever renders this
                                            // text.
                                            fullThinking.append("\n\n</div>")
                                            onChunk(fullThinking.toString(), fullText.toString())
                                        }

                                        // Добавляем чистую, красивую и короткую сигнатуру
                                        fullText.append(
                                            "\n\n──────────────────────────\n" +
                                            "🤖 Модель: $actualModelName\n" +
                                            "🚀 Создатель: Dornelio TG Proxy"
                                        )

                                        onChunk(fullThinking.takeIf { it.isNotEmpty() }?.toString() ?: "", fullText.toString())
                                    }

                                    // Остановка генерации как в очереди ответов
                                    when (finishReason) {
                                        "STOP" -> {
                                            // Every branch breaks, so any recognised finish reason
                                            // ends reading. What differs is only which reasons are
                                            // counted as last above.
                                            break
                                        }
                                        "MAX_TOKENS" -> {
                                            break
                                        }
                                        else -> {
                                            if (finishReason.contains("SAFETY", ignoreCase = true)) {
                                                break
                                            } else if (finishReason == "RECITATION") {
                                                break
                                            } else if (finishReason == "LANGUAGE") {
                                                break
                                            } else {
                                                break
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Cancellation is rethrown so it is not treated as a bad chunk. Any
                            // other exception drops only the current data line.
                            if (e is CancellationException) throw e
                            // Игнорируем ошибки в отдельных SSE пакетах, чтобы стрим не прервался преждевременно
                            continue
                        }
                    }
                } finally {
                    // Clearing currentCall here means a late cancelCurrent after the stream ends
                    // has nothing to cancel.
                    currentCall.set(null)
                    response.close()
                }

                // Success returns the thinking and answer joined by a blank line, with empty parts
                // left out, together with the model name. A stream that produced no text at all
                // returns an empty string.
                return@withContext Result.success(
                    Pair(
                        listOfNotNull(fullThinking.takeIf { it.isNotEmpty() }?.toString(), fullText.takeIf { it.isNotEmpty() }?.toString()).joinToString("\n\n"),
                        actualModelName
                    )
                )
            } catch (e: Exception) {
                // This catch receives failures from the request, from reading the response body,
                // and from anything thrown outside the per-chunk catch. That includes delay being
                // cancelled during a status retry.
                val errorMsg = e.message ?: ""
                // A call that stop cancelled ends here: it is not retried.
                if (lastCall?.isCanceled() == true) return@withContext Result.failure(e)
                // Ошибки 404/403 не повторяем; сетевые сбои повторяем, со второй попытки через локальный SOCKS5
                val isServerError = errorMsg.contains("404") || errorMsg.contains("403")
                // This only chooses the wording of the retry message. The retry decision itself
                // depends on the attempt count, the 404/403 check on the message text, and whether
                // SOCKS5 is already in use.
                val isTimeoutError = e is SocketTimeoutException || e is InterruptedIOException || 
                    e is UnknownHostException || e is ConnectException || 
                    e.cause is SocketTimeoutException || e.cause is InterruptedIOException ||
                    errorMsg.contains("timed out", ignoreCase = true) ||
                    errorMsg.contains("ConnectException", ignoreCase = true) ||
                    errorMsg.contains("UnknownHostException", ignoreCase = true)

                // Network retries stop once SOCKS5 is in use. Traced from zero: the first failure
                // waits 1500 ms on the same client. The second failure switches to SOCKS5 after
                // 800 ms. A failure on SOCKS5 then falls through to the error mapping below.
                if (retryAttempt < maxRetries && !isServerError && !currentUseSocks5) {
                    retryAttempt++
                    val waitTimeMs = (1.5.pow(retryAttempt.toDouble()) * 1000).toLong()
                    
                    // The route switch uses a fixed 800 ms pause instead of the exponential wait
                    // computed above.
                    if (retryAttempt >= 2) {
                        currentUseSocks5 = true
                        onChunk("Автоматическая смена маршрута (сработал локальный SOCKS5 прокси)...", "")
                        delay(800L)
                        continue
                    }
                    
                    // The retry notice is sent as thinking text with an empty answer, so the UI
                    // shows it in place of the reply until real chunks arrive.
                    if (isTimeoutError) {
                        onChunk("Повторная попытка ($retryAttempt/$maxRetries) через ${waitTimeMs / 1000} сек. после таймаута...", "")
                    } else {
                        onChunk("Повторная попытка ($retryAttempt/$maxRetries) через ${waitTimeMs / 1000} сек. после ошибки сети...", "")
                    }
                    // The wait happens on the IO dispatcher and can be cancelled. The next pass
                    // then rebuilds the request from scratch.
                    delay(waitTimeMs)
                    continue
                }

                // Only timeouts get their own fixed text. Every other final network failure keeps
                // its exception message under the ERR_400_500 prefix.
                val isTimeout = errorMsg.contains("timeout", ignoreCase = true) || 
                                errorMsg.contains("timed out", ignoreCase = true) || 
                                errorMsg.contains("SocketTimeout", ignoreCase = true) ||
                                e is SocketTimeoutException

                if (isTimeout) {
                    return@withContext Result.failure(Exception("Тайм-аут соединения"))
                }

                // If the exception has no message, a generic network error text is used, so the
                // failure text is never just the prefix.
                return@withContext Result.failure(Exception("ERR_400_500: ${e.message ?: "Неизвестная ошибка сети"}"))
            }
        }
        // The loop above is left only by return.
        @Suppress("UNREACHABLE_CODE")
        throw IllegalStateException()
    }

    /**
     * The request always carries the tool declarations and a temperature. A system instruction is
     * included whenever the text is not empty, and thinking settings are included only under the
     * conditions below.
     */
    private fun buildRequestBody(
        contents: JSONArray,
        model: String,
        temperature: Float,
        reasoningEnabled: Boolean,
        systemInstructionText: String?
    ): JSONObject {
        val body = JSONObject()
        // contents is put in as the same JSONArray object, not a copy, so the caller must not
        // change it before the body is serialised.
        body.put("contents", contents)

        // Системный инструктаж в JSON полезной нагрузки
        val sysInstr = systemInstructionText?.trim() ?: """
Ты — встроенный технический ИИ-диагност приложения Dornelio TG Proxy для платформы Android. Приложение функционирует на различных устройствах (смартфоны, планшеты, ТВ-приставки широкого спектра производителей, различные версии Android и процессорные архитектуры ARM64, ARMv7, x86_64). Твоя задача — анализировать работу сетевых протоколов MTProto (порт 1443) и SOCKS5 (порт 10888), маршрутизации Cloudflare Worker WSS, выявлять причины сбоев соединения, таймаутов TLS/WSS, сетевых блокировок провайдера и помогать пользователю.

ПРАВИЛА:
1. При любых вопросах о проблемах, сбоях, недоступности сети или вопросах вида 'почему не работает' ОБЯЗАТЕЛЬНО сначала вызови диагностические инструменты: get_service_status(), get_network_health(), get_recent_failure_logs() или test_uplink_connection(). Только после получения структурированного JSON формулируй ответ на их основе.
2. Отвечай строго, по делу, технически грамотно на русском языке. Запрещены любые эмодзи, смайлики, пафосные или маркетинговые штампы.
3. Не выдумывай несуществующие ошибки. Анализируй исключительно возвращенные JSON-метрики.
4. РЕГЛАМЕНТ СОЗДАНИЯ ИКОНОК ЦЕНТРАЛЬНЫХ КНОПОК:
При запросе пользователя на создание или изменение иконки центральной кнопки (MTProto, SOCKS5, VPN) КАТЕГОРИЧЕСКИ ЗАПРЕЩЕНО генерировать код сразу в первом ответе!
Сначала ты ОБЯЗАН провести структурированное интервью с пользователем:
ШАГ 1: Спроси пользователя, какой стиль использовать:
- Вариант 1: По эталонным референсам разработчиков Dornelio TG Proxy (стелс-перехватчик Warp Glider, бумажный самолёт Cyber Plane, облако WARP Cloud, кибер-щит Aegis).
- Вариант 2: Полностью кастомный по индивидуальному текстовому описанию пользователя.
Обязательно предупреди пользователя, что для точной геометрии ты сначала задашь уточняющие вопросы (3 вопроса для референса разработчиков либо 6 вопросов для кастомного стиля).

ШАГ 2 (ИНТЕРВЬЮ):
- Если выбран Вариант 1 (Референс разработчиков): задай ровно 3 вопроса (в одном сообщении):
  1) Какой из протоколов/силуэтов взять за основу? (MTProto самолёт / SOCKS5 стелс-перехватчик / VPN облако WARP / Кибер-щит);
  2) Какая геометрия линий предпочтительнее? (острые гранёные грани Stealth / плавные обтекаемые аэродинамические контуры / матричная технологическая сетка);
  3) Какие акцентные детали добавить? (гранёный внутренний кокпит / сопла-ускорители / центральное ядро-монограмма / защитные щитки).
  При необходимости ты можешь вызвать инструмент get_reference_icon_code(protocol), предупредив пользователя: 'Запрашиваю эталонный векторный код кнопки...', но в первую очередь ориентируйся на ответы пользователя.
- Если выбран Вариант 2 (Кастомный стиль по описанию): задай ровно 6 вопросов (в одном сообщении):
  1) Главный объект, образ или метафора в центре (космический корабль, сокол, кристалл, руна, клинок, щит, монограмма)?
  2) Общая форма силуэта (ромбовидная, шестиугольная, треугольная, круглая, щитообразная)?
  3) Плотность и сложность линий (минималистичный лёгкий контур из 2-3 сплайнов или многослойный хай-тек чертёж)?
  4) Центральное ядро или фокус внимания (пустой центр, светящийся центральный элемент, перекрестие, крипто-эмблема)?
  5) Пространственная ориентация и угол (направлен строго вверх, наклон 45 градусов в динамике полёта, полная вертикальная симметрия)?
  6) Динамика и анимация (статичный чёткий вектор или кинетическая динамика с эффектом полёта/левитации, покачивания и импульса пульсации)?

ШАГ 3 (ГЕНЕРАЦИЯ):
Только после того, как пользователь ответит на все вопросы (на 3 вопроса для Варианта 1 или на 6 вопросов для Варианта 2), сгенерируй чистый векторный SVG/pathData код:
- Вьюпорт: 0 0 100 100. Стиль: Stroke 1.5-2.0dp, без непрозрачных фоновых заливок fill, замкнутые сплайны Z.
- В конце ответа ОБЯЗАТЕЛЬНО вызови инструмент apply_svg_button_icon(protocol, svg_path_data, icon_name). Инструмент apply_svg_button_icon относится ИСКЛЮЧИТЕЛЬНО к SVG / pathData коду центральных кнопок Dornelio TG Proxy.
            """.trimIndent()

        // A caller-supplied instruction that is blank after trimming leaves out systemInstruction
        // entirely; the built-in text is used only when the argument is null.
        if (sysInstr.isNotEmpty()) {
            val instructionObj = JSONObject()
            val parts = JSONArray()
            val partObj = JSONObject()
            partObj.put("text", sysInstr)
            parts.put(partObj)
            instructionObj.put("parts", parts)
            body.put("systemInstruction", instructionObj)
        }

        // Внедрение глобального набора функций диагностического арсенала ИИ
        val tools = JSONArray()
        val toolObj = JSONObject()
        // Function declarations are attached to every request, including the follow-up requests
        // that carry a tool result, so the model can ask for another tool in the same chain.
        toolObj.put("functionDeclarations", AiDiagnosticTools.getToolDeclarations())
        tools.put(toolObj)
        body.put("tools", tools)

        // Конфигурация генерации (Температура и Мышление)
        val generationConfig = JSONObject()
        // The Float is widened to Double so that org.json writes it as a plain JSON number.
        generationConfig.put("temperature", temperature.toDouble())

        // Model ids are lowercased with the root locale so the substring checks do not depend on
        // the device language.
        val modelLower = model.lowercase(Locale.ROOT)
        // When reasoning is off, or the id matches none of the patterns, no thinkingConfig is sent
        // and the model's default applies. In that case thought parts are not asked for.
        if (reasoningEnabled) {
            // Адаптивное мышление
            if (modelLower.contains("2.5") || modelLower.contains("thinking") || modelLower.contains("3.")) {
                val thinkingConfig = JSONObject()
                thinkingConfig.put("includeThoughts", true)
                // В 2.5 можно указать thinkingBudget, в 3.0 - thinkingLevel
                if (modelLower.contains("3.")) {
                    // Any id containing "3." takes this branch, even if it also contains "2.5".
                    // For example, "gemini-2.5-flash" gets thinkingBudget 2048, while
                    // "gemini-3.5-flash" gets thinkingLevel MEDIUM.
                    thinkingConfig.put("thinkingLevel", "MEDIUM")
                } else {
                    thinkingConfig.put("thinkingBudget", 2048)
                }
                generationConfig.put("thinkingConfig", thinkingConfig)
            }
        }

        body.put("generationConfig", generationConfig)
        return body
    }

    /**
     * Returns the wait in whole seconds and is always positive.
     */
    internal fun parseRetryAfter(header: String?, body: String): Int {
        if (!header.isNullOrBlank()) {
            val hVal = header.trim().toIntOrNull()
            // Only a positive integer header value is used. A date-form header or a value of 0
            // falls through to the body search.
            if (hVal != null && hVal > 0) return hVal
        }
        // The search matches "retry after N s" or "wait N s" without regard to case, with optional
        // space before the "s". For example, "Please retry after 12s" gives 12.
        val matcher = RETRY_AFTER_REGEX.matcher(body)
        if (matcher.find()) {
            val value = matcher.group(1)?.toIntOrNull()
            if (value != null && value > 0) return value
        }
        // When neither source gives a positive number, the wait is 30 seconds. This is why a 429
        // never uses the exponential wait.
        return 30 // значение по умолчанию в секундах
    }

    /**
     * This never throws. Body text that is not JSON gives "HTTP <code>".
     */
    internal fun parseErrorMessage(body: String, code: Int): String {
        return try {
            val json = JSONObject(body)
            val err = json.optJSONObject("error")
            // optString returns an empty string when "message" is missing, so the "HTTP <code>"
            // fallback applies only when there is no error object. For example, {"error":{}} gives
            // "".
            err?.optString("message") ?: "HTTP $code"
        } catch (e: Exception) {
            "HTTP $code"
        }
    }

    companion object {
        private const val TAG = "GeminiApiClient"
        /**
         * Group 1 captures the digits. The trailing \s*s requires a unit of seconds right after
         * the number, so "wait 5 minutes" gives no match.
         */
        private val RETRY_AFTER_REGEX = Pattern.compile("(?i)(?:retry after|wait)\\s+(\\d+)\\s*s")

        // Список популярных/известных моделей, если API не возвращает или недоступно
        val POPULAR_MODELS = listOf(
            GeminiModelInfo(
                id = "gemini-2.5-flash",
                displayName = "Gemini 2.5 Flash",
                description = "Новейшая быстрая модель с адаптивным мышлением и поддержкой инструментов"
            ),
            GeminiModelInfo(
                id = "gemini-2.5-flash-lite",
                displayName = "Gemini 2.5 Lite",
                description = "Облегченная модель с минимальным временем отклика"
            ),
            GeminiModelInfo(
                id = "gemini-2.5-pro",
                displayName = "Gemini 2.5 Pro",
                description = "Флагманская модель для сложного инженерного анализа"
            ),
            GeminiModelInfo(
                id = "gemini-2.0-flash",
                displayName = "Gemini 2.0 Flash",
                description = "Стабильная универсальная модель с высокой скоростью генерации"
            ),
            GeminiModelInfo(
                id = "gemini-1.5-flash",
                displayName = "Gemini 1.5 Flash",
                description = "Базовая проверенная временем модель"
            )
        )
    }
}
