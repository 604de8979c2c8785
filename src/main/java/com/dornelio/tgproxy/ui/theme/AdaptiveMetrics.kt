package com.dornelio.tgproxy.ui.theme

import androidx.compose.ui.unit.Dp

/**
 * Информация об экране устройства, используемая для адаптивного макета.
 */
data class AdaptiveMetrics(
    val screenWidthDp: Dp,
    val screenHeightDp: Dp,
    val density: Float,
    val fontScale: Float,
    val scaleFactor: Float,
    val windowWidthClass: WindowWidthClass,
    val isCompact: Boolean,
    val isTabletOrLandscape: Boolean,
    val horizontalPadding: Dp,
    val cardCornerRadius: Dp,
)
