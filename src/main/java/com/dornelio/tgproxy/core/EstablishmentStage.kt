/*
 * Orders connection setup stages by numeric level, and only READY counts as ready.
 */
package com.dornelio.tgproxy.core

enum class EstablishmentStage(
  val level: Int,
  val isReady: Boolean,
) {
  DNS(1, false),
  TCP(2, false),
  TLS(3, false),
  WSS(4, false),
  READY(5, true);

  companion object {
    /**
     * An unmatched level such as 0 or 6 falls back to DNS instead of throwing.
     */
    fun fromLevel(level: Int): EstablishmentStage = entries.firstOrNull { it.level == level } ?: DNS
  }
}
