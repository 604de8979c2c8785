/*
 * Lists seven possible outcomes of checking a domain's format, from VALID to INVALID.
 */
package com.dornelio.tgproxy.core

enum class DomainFormatStatus {
  VALID,
  HOMOGLYPHS_FIXED,
  DASHBOARD_URL,
  NAME_ONLY,
  SWAPPED_FIELDS,
  EMPTY,
  INVALID,
}
