package com.dornelio.tgproxy.ui

/**
 * Safety levels declared in the order SAFE, EXPERT, DANGER.
 */
enum class SettingsSafetyLevel {
    SAFE,
    EXPERT,
    DANGER,
}
