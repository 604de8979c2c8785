package com.dornelio.tgproxy.core

/**
 * Turns what a user pastes into a worker form (a URL, a dashboard link, a bare worker name, text
 * with look-alike Cyrillic letters, or name and domain typed into each other's fields) into a
 * plain host name.
 */
object WorkerDomainNormalizer {

    private val homoglyphs = mapOf(
        'а' to 'a', 'в' to 'b', 'с' to 'c', 'е' to 'e', 'һ' to 'h', 'і' to 'i', 'ј' to 'j', 'к' to 'k',
        'м' to 'm', 'н' to 'h', 'о' to 'o', 'р' to 'p', 'ѕ' to 's', 'т' to 't', 'х' to 'x', 'у' to 'y',
    )
    private val hostRegex = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")
    private val labelRegex = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?$")
    private val dashboardRegex = Regex("/workers/services/(?:view|edit)/([^/?#]+)")

    fun normalizeDomain(input: String): NormalizedDomainResult {
        var text = input.trim()
        if (text.isEmpty()) return NormalizedDomainResult("", DomainFormatStatus.EMPTY, "")

        var fixed = false
        text = text.lowercase().map { c -> homoglyphs[c]?.also { fixed = true } ?: c }.joinToString("")

        // A dashboard link names the worker script but not its host.
        if (text.contains("dash.cloudflare.com")) {
            val name = dashboardRegex.find(text)?.groupValues?.get(1).orEmpty()
            return NormalizedDomainResult("", DomainFormatStatus.DASHBOARD_URL, name)
        }

        text = text.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
        text = text.substringAfterLast('@').substringBefore(':').trim('.').trim()

        if (labelRegex.matches(text)) {
            return NormalizedDomainResult("", DomainFormatStatus.NAME_ONLY, text)
        }
        if (!hostRegex.matches(text)) {
            return NormalizedDomainResult("", DomainFormatStatus.INVALID, "")
        }
        val status = if (fixed) DomainFormatStatus.HOMOGLYPHS_FIXED else DomainFormatStatus.VALID
        return NormalizedDomainResult(text, status, text.substringBefore('.'))
    }

    /**
     * When the domain field holds no host but the name field does, the two are swapped.
     */
    fun normalizeForm(name: String, domain: String): FormNormalizationResult {
        val domainResult = normalizeDomain(domain)
        if (domainResult.domain.isEmpty() && name.isNotBlank()) {
            val fromName = normalizeDomain(name)
            if (fromName.domain.isNotEmpty()) {
                val swapped = fromName.copy(status = DomainFormatStatus.SWAPPED_FIELDS)
                return FormNormalizationResult(fromName.domain, domain.trim(), true, swapped)
            }
        }
        return FormNormalizationResult(domainResult.domain, name.trim(), false, domainResult)
    }
}
