/*
 * Fetches the model catalogue from the given endpoint on the IO dispatcher and keeps only the
 * entries that pass a text-model filter. The HTTP client comes from the passed GeminiApiClient,
 * picked by the smart-DNS flag. The same client also parses Retry-After values and error bodies
 * and ranks model ids. Every outcome is wrapped in a Result. A 429 becomes a RateLimitException,
 * any other non-success code becomes a plain Exception, and thrown exceptions are logged and
 * returned as failures.
 */
package com.dornelio.tgproxy.ai

import com.dornelio.tgproxy.core.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun fetchAvailableModels(
        apiKey: String,
        endpoint: String,
        client: GeminiApiClient,
        useSmartDns: Boolean
    ): Result<List<GeminiModelInfo>> = withContext(Dispatchers.IO) {
        val cleanKey = apiKey.trim()
        val cleanEndpoint = endpoint.trim().trimEnd('/')
        // A blank key fails before any network call is made.
        if (cleanKey.isEmpty()) return@withContext Result.failure(IllegalArgumentException("API-ключ не указан"))

        // The key is sent as a query parameter, not a header.
        val url = "$cleanEndpoint/models?key=$cleanKey"
        val request = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .get()
            .build()

        try {
            // execute() blocks, which is why the body runs under Dispatchers.IO; use() closes the
            // response on every branch.
            client.getClient(useSmartDns).newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                when {
                    // The 429 check comes before isSuccessful so a rate limit gets its own
                    // exception type carrying the wait time.
                    response.code == 429 -> {
                        val waitSec = client.parseRetryAfter(response.header("Retry-After"), body)
                        Result.failure(RateLimitException(waitSec, "Лимит запросов исчерпан"))
                    }
                    !response.isSuccessful -> {
                        val errorMsg = client.parseErrorMessage(body, response.code)
                        Result.failure(Exception(errorMsg))
                    }
                    else -> {
                        val json = JSONObject(body)
                        // If "models" is absent, the result is a successful empty list.
                        val modelsArray = json.optJSONArray("models") ?: JSONArray()
                        val availableModels = mutableListOf<GeminiModelInfo>()

                        for (i in 0 until modelsArray.length()) {
                            val m = modelsArray.getJSONObject(i)
                            val rawName = m.optString("name", "")
                            // For example, "models/gemini-1.5-pro" becomes "gemini-1.5-pro".
                            val modelId = rawName.removePrefix("models/")
                            
                            val methods = m.optJSONArray("supportedGenerationMethods") ?: JSONArray()
                            val methodsList = (0 until methods.length()).map { j -> methods.getString(j) }
                            
                            // These are substring tests on the whole id. "gemini-1.5-flash" with
                            // generateContent passes, "gemini-2.0-flash-live-001" is dropped by
                            // "live", and "gemini-1.0-pro" is dropped by the prefix test.
                            val isTextModel = methodsList.contains("generateContent") && 
                                              modelId.startsWith("gemini-") &&
                                              !modelId.contains("embedding") &&
                                              !modelId.contains("aqa") &&
                                              !modelId.contains("imagen") &&
                                              !modelId.contains("veo") &&
                                              !modelId.contains("tts") &&
                                              !modelId.contains("whisper") &&
                                              !modelId.contains("realtime") &&
                                              !modelId.contains("vision-preview") &&
                                              !modelId.contains("learnlm") &&
                                              !modelId.contains("robotics") &&
                                              !modelId.contains("audio") &&
                                              !modelId.contains("live") &&
                                              !modelId.contains("computer-use") &&
                                              !modelId.startsWith("gemini-1.0")

                            if (isTextModel) {
                                // A blank or missing displayName falls back to a name derived from
                                // the id.
                                val displayName = m.optString("displayName", "").ifBlank {
                                    AiModelFormatter.formatShortName(modelId)
                                }
                                val description = m.optString("description", "")
                                availableModels.add(
                                    GeminiModelInfo(
                                        id = modelId,
                                        displayName = displayName,
                                        description = description
                                    )
                                )
                            }
                        }

                        // Sort models by priority, highest first
                        availableModels.sortByDescending { model -> client.getModelPriority(model.id) }
                        Result.success(availableModels)
                    }
                }
            }
        } catch (e: Exception) {
            // Catches network and JSON parsing errors alike and returns them unchanged.
            AppLogger.e("GeminiApiClient", "Ошибка загрузки каталога моделей", e)
            Result.failure(e)
        }
    }
