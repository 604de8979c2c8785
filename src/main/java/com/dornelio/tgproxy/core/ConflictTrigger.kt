package com.dornelio.tgproxy.core

/** What provoked detection. */
enum class ConflictTrigger { APP_STARTUP, START_ERROR }
