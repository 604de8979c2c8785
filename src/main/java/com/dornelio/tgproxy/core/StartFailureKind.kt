package com.dornelio.tgproxy.core

/** Why the engine's listener failed to start. */
enum class StartFailureKind { ADDR_IN_USE, OTHER }
