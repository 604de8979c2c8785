/*
 * Holds a normalized domain and name, a swap flag, and the full domain result.
 */
package com.dornelio.tgproxy.core

data class FormNormalizationResult(
  val normalizedDomain: String,
  val normalizedName: String,
  val wasSwapped: Boolean,
  val domainResult: NormalizedDomainResult,
)
