/*
 * Stores the AI chat history as a pretty-printed JSON array in the app's private files directory,
 * keeping at most the newest 50 messages. Loading rebuilds AiChatMessage objects and fills missing
 * keys with defaults, saving rewrites the whole file, and clear deletes it. All three methods
 * synchronize on this one object, so within this process a load never overlaps a save or a clear.
 * Read and write errors are logged and swallowed, and a failed load yields an empty list.
 */
package com.dornelio.tgproxy.ai

import android.content.Context
import com.dornelio.tgproxy.core.AppLogger
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AiHistoryManager {
    private const val TAG = "AiHistoryManager"
    private const val FILE_NAME = "ai_chat_history.json"
    private const val MAX_SAVED_MESSAGES = 50 // Лимит сообщений в JSON хранилище

    @Synchronized
    fun loadMessages(context: Context): List<AiChatMessage> {
        val file = File(context.filesDir, FILE_NAME)
        // A missing file gives the same empty result as a fresh chat, so callers need no separate
        // first-run case.
        if (!file.exists()) return emptyList()

        return try {
            val content = file.readText()
            val jsonArray = JSONArray(content)
            val messages = mutableListOf<AiChatMessage>()

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // An entry without an id gets a new random UUID on every load, and one without a
                // timestamp gets the load time, so such entries do not keep stable values across
                // reloads.
                messages.add(
                    AiChatMessage(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        role = obj.optString("role", "user"),
                        text = obj.optString("text", ""),
                        thought = obj.optString("thought", ""),
                        toolName = if (obj.has("toolName")) obj.optString("toolName") else null,
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                        isError = obj.optBoolean("isError", false),
                        proposedSvgAction = if (obj.has("action_protocol") && obj.has("action_path_data")) {
                            // The action is rebuilt only when both protocol and path keys exist,
                            // which matches saveMessages writing all three action keys together.
                            ProposedSvgAction(
                                protocol = obj.optString("action_protocol", "mtproto"),
                                pathData = obj.optString("action_path_data", ""),
                                iconName = obj.optString("action_icon_name", "Кастомная иконка")
                            )
                        } else null
                    )
                )
            }
            messages
        } catch (e: Exception) {
            AppLogger.e(TAG, "Ошибка чтения истории AI чата", e)
            emptyList()
        }
    }

    @Synchronized
    fun saveMessages(context: Context, messages: List<AiChatMessage>) {
        try {
            val file = File(context.filesDir, FILE_NAME)
            
            // Обрезаем лишние сообщения если их накопилось больше лимита
            val messagesToSave = if (messages.size > MAX_SAVED_MESSAGES) {
                // takeLast keeps the newest messages: with 70 messages, indices 20 through 69 are
                // written and the oldest 20 are dropped.
                messages.takeLast(MAX_SAVED_MESSAGES)
            } else {
                messages
            }

            val jsonArray = JSONArray()
            // isExecutingTool is not written, so every reloaded message comes back with its
            // default of false.
            messagesToSave.forEach { msg ->
                val obj = JSONObject().apply {
                    put("id", msg.id)
                    put("role", msg.role)
                    put("text", msg.text)
                    put("thought", msg.thought)
                    // The key is omitted for null, so the has() check in loadMessages restores
                    // null rather than an empty string.
                    if (msg.toolName != null) put("toolName", msg.toolName)
                    put("timestamp", msg.timestamp)
                    put("isError", msg.isError)
                    msg.proposedSvgAction?.let { act ->
                        put("action_protocol", act.protocol)
                        put("action_path_data", act.pathData)
                        put("action_icon_name", act.iconName)
                    }
                }
                jsonArray.put(obj)
            }
            // writeText replaces the previous file contents entirely, so each save is a full
            // snapshot.
            file.writeText(jsonArray.toString(2))
        } catch (e: Exception) {
            AppLogger.e(TAG, "Ошибка сохранения истории AI чата", e)
        }
    }

    @Synchronized
    fun clear(context: Context) {
        try {
            val file = File(context.filesDir, FILE_NAME)
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Ошибка очистки истории AI чата", e)
        }
    }
}
