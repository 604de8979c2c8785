package com.dornelio.tgproxy.ui.theme

/** Where the app's accent colour comes from. */
enum class ThemeAccentMode {
    PROTOCOL_DEFAULT,
    STEALTH,
    PRESET,
    MONET,
    CUSTOM,
}
