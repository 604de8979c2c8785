/*
 * Keeps three paths, a color, a detail Stroke, a plain Float outline width and a Density, and
 * passes them with each DrawScope to drawScaledPathIcon.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density

class DornelioActionIconsLambda18(val outline: Path, val color: Color, val detailStroke: Stroke, val density: Density, val outlineStroke: Float, val detail: Path, val detailClosed: Path) : Function1<DrawScope, Unit> {
    /**
     * Density is fixed when the object is built, so a new density needs a new instance.
     */
    override fun invoke(drawScope: DrawScope): Unit = drawScaledPathIcon(outline, color, detailStroke, density, outlineStroke, detail, detailClosed, drawScope)
}
