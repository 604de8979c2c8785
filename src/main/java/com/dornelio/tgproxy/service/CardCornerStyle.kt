package com.dornelio.tgproxy.service

/** The corners of the cards: rounded to the chosen radius, nearly square, or cut at an angle. */
enum class CardCornerStyle {
    ROUNDED,
    SHARP,
    CYBER_CHISEL,
}
