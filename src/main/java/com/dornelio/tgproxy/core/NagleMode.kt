/*
 * Two Nagle settings, each with a Russian label for display.
 */
package com.dornelio.tgproxy.core

enum class NagleMode(val displayName: String) {
    ENABLED("Включен"),
    DISABLED("Выключен")
}
