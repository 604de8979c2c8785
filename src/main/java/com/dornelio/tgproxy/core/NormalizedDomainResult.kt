package com.dornelio.tgproxy.core

/**
 * domain is the cleaned host (empty when nothing usable was found); suggestedName is a worker name
 * derived from it, for forms whose name field is blank.
 */
data class NormalizedDomainResult(
    val domain: String,
    val status: DomainFormatStatus,
    val suggestedName: String,
)
