package com.dornelio.tgproxy.ai

import java.util.regex.Pattern

/**
 * Удаляет из текста конфиденциальные данные, такие как токены, наименования доменов и IP-адреса,
 * заменяя их безопасными маскировками.
 */
object AiSanitizer {
    // Паттерны для чувствительных данных
    
    // Google API ключи (AIzaSy + 33 символа)
    private val GOOGLE_API_KEY_REGEX = Pattern.compile("\\bAIzaSy[A-Za-z0-9_-]{33}(?![A-Za-z0-9_-])")
    
    // Telegram Bot Tokens (\d{8,11}:[A-Za-z0-9_-]{35})
    private val TELEGRAM_BOT_TOKEN_REGEX = Pattern.compile("\\b\\d{8,11}:[A-Za-z0-9_-]{35}(?![A-Za-z0-9_-])")
    
    // Private/Public Keys WireGuard (Base64 строка из 42-43 символов с заключительными '=')
    private val WIREGUARD_KEY_REGEX = Pattern.compile("\\b[A-Za-z0-9+/]{42,43}={1,2}(?![A-Za-z0-9+/=])")
    
    // Bearer токены
    private val BEARER_TOKEN_REGEX = Pattern.compile("(?i)\\bBearer\\s+[A-Za-z0-9_\\-\\.\\:]{20,}\\b")
    
    // Зашифрованные секреты Flowseal (enc:v1:)
    private val FLOWSEAL_SECRET_REGEX = Pattern.compile("enc:v1:[A-Za-z0-9+/=]+")
    
    // Имена субдоменов Cloudflare (xxxxx.workers.dev)
    private val CF_WORKER_SUBDOMAIN_REGEX = Pattern.compile("(?i)\\b[a-zA-Z0-9_-]+\\.workers\\.dev\\b")
    
    // IPv4-адреса (кроме 127.0.0.1 и 0.0.0.0)
    private val IPV4_REGEX = Pattern.compile("\\b(?!(?:127\\.0\\.0\\.1|0\\.0\\.0\\.0)\\b)(?:(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\b")
    
    // IPv6-адреса (кроме ::1)
    private val IPV6_REGEX = Pattern.compile("(?i)\\b(?!(?:::1)\\b)(?:[0-9a-f]{1,4}:){7}[0-9a-f]{1,4}\\b|(?i)\\b(?!(?:::1)\\b)(?:[0-9a-f]{1,4}:){1,7}(?::[0-9a-f]{1,4}){1,7}\\b|(?i)\\b(?!(?:::1)\\b)(?:[0-9a-f]{1,4}:){1,6}:(?:[0-9a-f]{1,4}:)?[0-9a-f]{1,4}\\b")

    /**
     * Заменяет чувствительные данные в исходном тексте на безопасные маскировки.
     * @param rawText Исходный текст.
     * @param customDomains Дополнительные домены для маскировки.
     */
    fun sanitize(rawText: String, customDomains: Collection<String> = emptySet()): String {
        if (rawText.isBlank()) return rawText
        
        // Keys and tokens are masked before domains and IP addresses, so a credential that
        // contains a hostname or dotted digits is replaced whole rather than partly masked.
        var sanitized = rawText

        // Заменяем ключи и токены
        sanitized = GOOGLE_API_KEY_REGEX.matcher(sanitized).replaceAll("[REDACTED_CREDENTIAL]")
        sanitized = TELEGRAM_BOT_TOKEN_REGEX.matcher(sanitized).replaceAll("[REDACTED_CREDENTIAL]")
        // This matches any padded 44-character Base64 value, such as 32 encoded bytes, not only
        // WireGuard keys.
        sanitized = WIREGUARD_KEY_REGEX.matcher(sanitized).replaceAll("[REDACTED_CREDENTIAL]")
        // The replacement keeps the scheme word, but always writes it as "Bearer", whatever case
        // the input used.
        sanitized = BEARER_TOKEN_REGEX.matcher(sanitized).replaceAll("Bearer [REDACTED_CREDENTIAL]")
        sanitized = FLOWSEAL_SECRET_REGEX.matcher(sanitized).replaceAll("[REDACTED_CREDENTIAL]")

        // Заменяем стандартные поддомены Cloudflare
        sanitized = CF_WORKER_SUBDOMAIN_REGEX.matcher(sanitized).replaceAll("***.workers.dev")

        // Заменяем дополнительные домены
        for (domain in customDomains) {
            val cleanDomain = domain.trim()
                .removePrefix("https://")
                .removePrefix("http://")
                .removePrefix("wss://")
                .removeSuffix("/")
                
            // Entries shorter than 4 characters are skipped so they don't mask unrelated text.
            // workers.dev names are already masked above.
            if (cleanDomain.length >= 4 && !cleanDomain.contains("cloudflare.com") && !cleanDomain.contains("workers.dev")) {
                // Quoting makes the dots literal. The match is case-insensitive and has no word
                // boundaries, so the name is also replaced inside longer hostnames.
                val escaped = Pattern.quote(cleanDomain)
                // Маскируем, оставляя первую букву и последний символ перед зоной, и сохраняя зону
                val maskedDomain = maskDomainName(cleanDomain)
                sanitized = sanitized.replace(Regex(escaped, RegexOption.IGNORE_CASE), maskedDomain)
            }
        }

        // Заменяем IPv4-адреса
        sanitized = IPV4_REGEX.matcher(sanitized).replaceAll("xxx.xxx.xxx.xxx")

        // Заменяем IPv6-адреса
        sanitized = IPV6_REGEX.matcher(sanitized).replaceAll("xxxx::xxxx")

        return sanitized
    }

    /**
     * Вспомогательная функция для маскировки доменных имен.
     * Пример: mail.example.net -> m***e.net
     */
    private fun maskDomainName(domain: String): String {
        // "vpn.host.io" gives first 'v', tld "io" and 't' before the last dot, so the result is
        // "v***t.io".
        val parts = domain.split(".")
        if (parts.size >= 2) {
            val first = domain.first()
            val tld = parts.last()
            val secondToLast = domain.substringBeforeLast(".").last()
            return "$first***$secondToLast.$tld"
        }
        // Reached when the name has no dot.
        return "[CUSTOM_DOMAIN]"
    }
}
