package com.dornelio.tgproxy.core

/**
 * Пресеты обфускации AmneziaWG (junk-пакеты).
 */
enum class AwgObfuscationStrategy(
    val displayName: String,
    val defaultJc: Int,
    val defaultJmin: Int,
    val defaultJmax: Int,
    /** Включать ли параметр `I1` (для режима "Скрытная"). */
    val usesI1: Boolean = false
) {
    /** Быстрая — минимум junk-пакетов. */
    FAST("Быстрая", 2, 40, 70),
    /** Сбалансированная — баланс между производительностью и маскировкой. */
    BALANCED("Сбалансированная", 4, 40, 80),
    /** Скрытная — больше и крупнее junk-пакеты, включает I1. */
    DEEP_STEALTH("Скрытная", 5, 64, 128, usesI1 = true),
    /** Свой профиль — значения Jc/Jmin/Jmax по умолчанию. */
    CUSTOM("Свой профиль", 4, 40, 70);

    companion object {
        /** Ищет стратегию по имени без учёта регистра; при отсутствии совпадения — BALANCED. */
        fun fromName(name: String?): AwgObfuscationStrategy =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: BALANCED
    }
}
