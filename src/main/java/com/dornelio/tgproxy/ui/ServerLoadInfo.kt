/*
 * Holds a load percentage with an optional label resource, color and segment count.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.ui.graphics.Color

internal data class ServerLoadInfo(
    val percentage: Int,
    val labelRes: Int?,
    val color: Color,
    val segmentCount: Int
)
