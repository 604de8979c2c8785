package com.dornelio.tgproxy.ui.theme

/** Width classes of the window, as AdaptiveLayoutHelper sorts them (below 600 dp, below 840 dp, wider). */
enum class WindowWidthClass {
    COMPACT,
    MEDIUM,
    EXPANDED,
}
