/*
 * Each mask constant pairs a label string resource with the Compose Shape drawn for the launcher
 * preview.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import com.dornelio.tgproxy.R

internal enum class LauncherPreviewMask(
    val labelRes: Int,
    val shape: Shape,
) {
    SQUIRCLE(
        labelRes = R.string.settings_customization_app_icon_mask_squircle,
        shape = SquircleShape,
    ),
    CIRCLE(
        labelRes = R.string.settings_customization_app_icon_mask_circle,
        shape = CircleShape,
    ),
    /**
     * The Int overload takes a percent, so a 100×100 preview gets a 24-unit corner radius.
     */
    ROUNDED(
        labelRes = R.string.settings_customization_app_icon_mask_rounded,
        shape = RoundedCornerShape(24),
    ),
    /**
     * Three corners at 50% are fully rounded, while the 16% bottom end stays tighter and forms the
     * point.
     */
    TEARDROP(
        labelRes = R.string.settings_customization_app_icon_mask_teardrop,
        shape = RoundedCornerShape(
            topStartPercent = 50,
            topEndPercent = 50,
            bottomEndPercent = 16,
            bottomStartPercent = 50,
        ),
    ),
}
