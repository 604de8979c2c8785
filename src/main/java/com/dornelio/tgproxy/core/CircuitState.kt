/*
 * Three circuit-breaker states, each carrying a Russian-language display label.
 */
package com.dornelio.tgproxy.core

enum class CircuitState(val label: String) {
    CLOSED("В норме"),
    OPEN("Изолирован (Карантин)"),
    HALF_OPEN("Пробный опрос")
}
