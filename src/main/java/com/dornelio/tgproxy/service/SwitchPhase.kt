package com.dornelio.tgproxy.service

// Фазы переключения режима
enum class SwitchPhase {
    IDLE,            // ничего не делаем
    DISCONNECTING,
    PAUSE_DARK,
    RECONNECTING
}
