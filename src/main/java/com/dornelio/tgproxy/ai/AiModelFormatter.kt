/*
 * Turns a model identifier into a short display name. Known identifiers are answered from a fixed
 * table. Any other identifier first loses a ":free" suffix, any provider path, and trailing
 * "-instruct" or "-preview" parts. It is then formatted by its family prefix, or as capitalized
 * words when no family matches.
 */
package com.dornelio.tgproxy.ai

object AiModelFormatter {

    /**
     * Преобразует техническое имя модели (например, "@cf/meta/llama-3.3-70b-instruct")
     * в короткое, чистое и красивое имя для UI (например, "Llama 3.3 70B").
     */
    fun formatShortName(modelId: String): String {
        val clean = modelId.trim()
        // Whitespace-only input is treated as empty and gives "".
        if (clean.isEmpty()) return ""

        // Точные ответы для известных моделей
        when (clean) {
            "meta-llama/llama-3.3-70b-instruct" -> return "Llama 3.3 70B"
            "deepseek/deepseek-chat:free" -> return "DeepSeek V3"
            "qwen/qwen-2.5-72b-instruct" -> return "Qwen 2.5 72B"
            "gemini-3.8-flash" -> return "Gemini 3.8 Flash"
            "@cf/deepseek-ai/deepseek-r1-distill-qwen-32b" -> return "DeepSeek R1 32B"
            "anthropic/claude-3-5-sonnet" -> return "Claude 3.5 Sonnet"
            "@cf/meta/llama-3.3-70b-instruct" -> return "Llama 3.3 70B"
            "openai/gpt-4o-mini" -> return "GPT-4o Mini"
            "openai/gpt-4o" -> return "GPT-4o"
            "gemini-1.5-pro" -> return "Gemini 1.5 Pro"
            "gemini-1.5-flash" -> return "Gemini 1.5 Flash"
            "@cf/qwen/qwen2.5-72b-instruct" -> return "Qwen 2.5 72B"
            "gemini-3.5-flash-lite" -> return "Gemini 3.5 Lite"
            "@cf/mistral/mistral-7b-instruct-v0.2" -> return "Mistral 7B"
            "gemini-3.5-flash" -> return "Gemini 3.5 Flash"
            "gemini-2.5-pro" -> return "Gemini 2.5 Pro"
            "deepseek/deepseek-chat" -> return "DeepSeek V3"
            "gemini-2.5-flash-lite" -> return "Gemini 2.5 Lite"
            "deepseek/deepseek-r1:free" -> return "DeepSeek R1"
            "google/gemini-2.5-flash-lite" -> return "Gemini 2.5 Lite"
            "mistralai/mistral-7b-instruct" -> return "Mistral 7B"
            "@cf/meta/llama-3.1-8b-instruct" -> return "Llama 3.1 8B"
            "gemini-3.6-flash" -> return "Gemini 3.6 Flash"
            "anthropic/claude-3.5-sonnet" -> return "Claude 3.5 Sonnet"
            "meta-llama/llama-3.1-8b-instruct" -> return "Llama 3.1 8B"
            "google/gemini-2.5-flash" -> return "Gemini 2.5 Flash"
            "gemini-2.0-flash" -> return "Gemini 2.0 Flash"
            "deepseek/deepseek-r1" -> return "DeepSeek R1"
            "google/gemini-2.0-flash-001" -> return "Gemini 2.0 Flash"
            "gemini-2.5-flash" -> return "Gemini 2.5 Flash"
        }

        // Динамическое создание названий для остальных по паттернам
        var s = clean.removeSuffix(":free").trim()

        // Отрезаем префиксы провайдеров
        if (s.startsWith("@cf/")) {
            // Only the last path segment is kept, so "@cf/meta/llama-3.2-1b" becomes
            // "llama-3.2-1b" and "org/name:free" becomes "name".
            s = s.split("/").lastOrNull() ?: s
        } else if (s.contains("/")) {
            s = s.split("/").lastOrNull() ?: s
        }

        // Вырезаем суффиксы версии спек
        s = s.replace(Regex("-instruct(-v[0-9.]+)?$", RegexOption.IGNORE_CASE), "")
        // By this point "mistral-7b-instruct-v0.3" has become "mistral-7b"; "-preview" is removed
        // only when it is the last part.
        s = s.replace(Regex("-preview$", RegexOption.IGNORE_CASE), "")

        // Форматируем по известным семействам моделей
        return when {
            s.startsWith("llama-", ignoreCase = true) -> {
                // The remainder after "llama-" is fully uppercased: "llama-3.2-11b-vision" becomes
                // "Llama 3.2 11B VISION".
                val rem = s.substring(6)
                "Llama " + rem.replace("-", " ").uppercase()
            }
            s.startsWith("deepseek-", ignoreCase = true) -> {
                // "deepseek-v2-lite" becomes "DeepSeek V2 LITE".
                val rem = s.substring(9)
                "DeepSeek " + rem.replace("-", " ").uppercase()
            }
            s.startsWith("qwen", ignoreCase = true) -> {
                // "qwen-" must be removed before "qwen", or "-2.5" would remain, so "qwen2.5-72b"
                // and "qwen-2.5-72b" both give "Qwen 2.5 72B".
                val rem = s.removePrefix("qwen-").removePrefix("qwen")
                "Qwen " + rem.replace("-", " ").uppercase()
            }
            s.startsWith("gemini-", ignoreCase = true) -> {
                // Gemini and Claude use word capitalization instead of uppercasing:
                // "gemini-1.0-pro-vision" becomes "Gemini 1.0 Pro Vision".
                val rem = s.substring(7)
                "Gemini " + rem.replace("-", " ").capitalizeWords()
            }
            s.startsWith("claude-", ignoreCase = true) -> {
                // "claude-3-haiku" becomes "Claude 3 Haiku".
                val rem = s.substring(7)
                "Claude " + rem.replace("-", " ").capitalizeWords()
            }
            s.startsWith("mistral-", ignoreCase = true) -> {
                // "mistral-7b" becomes "Mistral 7B".
                val rem = s.substring(8)
                "Mistral " + rem.replace("-", " ").uppercase()
            }
            s.startsWith("gpt-", ignoreCase = true) -> {
                // Hyphens are kept and the whole string is uppercased: "gpt-4-turbo" becomes
                // "GPT-4-TURBO".
                s.uppercase()
            }
            else -> {
                // An unknown family such as "phi-3-mini" becomes "Phi 3 Mini".
                s.replace("-", " ").trim().capitalizeWords()
            }
        }
    }

    /**
     * Empty pieces are dropped, so repeated spaces collapse to one. Only each word's first
     * character changes, so "1.5" stays as it is and "xl" becomes "Xl".
     */
    private fun String.capitalizeWords(): String {
        return split(" ")
            .filter { it.isNotEmpty() }
            .joinToString(" ") { word ->
                word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            }
    }
}
