package com.dornelio.tgproxy.ui.theme

import androidx.compose.ui.graphics.Color

// AMOLED surfaces: true black with faint raised layers and hairline borders.
val amoledBackground = Color(0xFF000000)
val amoledSurfaceLow = Color(0xFF060606)
val amoledSurface = Color(0xFF0C0C0C)
val amoledBorder = Color(0xFF1E1E1E)
val CardBorderDark = Color(0xFF161616)

// Text
val textWhite = Color(0xFFF5F5F5)
val textPrimary = Color(0xFFE6E6E6)
val textSecondary = Color(0xFFB3B3B3)
val textMuted = Color(0xFF8A8A8A)
val textDim = Color(0xFF5A5A5A)

// Status LEDs
val activeGreenLed = Color(0xFF00E676)
val inactiveGrayLed = Color(0xFF3C3C3C)
val bloodRed = Color(0xFFE53935)

// Protocol accents
val mtprotoAccent = Color(0xFF2AABEE)
val Socks5Accent = Color(0xFF9D7BFF)
val VpnAccent = Color(0xFFF38020)
