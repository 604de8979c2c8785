/*
 * Keeps an outline, a detail and an extra path with a color and a detail stroke, and passes them
 * with each DrawScope to drawLayeredPathIcon.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class DornelioActionIconsLambda9(val outline: Path, val color: Color, val detailStroke: Stroke, val detail: Path, val extra: Path) : Function1<DrawScope, Unit> {
    /**
     * The captured values cannot be reassigned, so a different icon needs a new instance.
     */
    override fun invoke(drawScope: DrawScope): Unit = drawLayeredPathIcon(outline, color, detailStroke, detail, extra, drawScope)
}
