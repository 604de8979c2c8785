package com.dornelio.tgproxy.ui

/**
 * Five background gate states, including NONE, that say which step is missing.
 */
enum class BackgroundGateMissing { NONE, BATTERY_AND_OEM, BATTERY_ONLY, OEM_NOT_OPENED, OEM_NOT_CONFIRMED }
