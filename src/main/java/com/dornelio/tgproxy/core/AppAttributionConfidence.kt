package com.dornelio.tgproxy.core

/** How surely an app was tied to an occupied port, from the surest to the weakest. */
enum class AppAttributionConfidence { EXACT_UID, PORT_MATCH, INSTALLED_CANDIDATE }
