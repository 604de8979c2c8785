/*
 * Keeps two paths plus an extra path, a color and a detail stroke, and passes all five with each
 * DrawScope to drawThreePathIcon.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class DornelioActionIconsLambda5(val outline: Path, val color: Color, val detailStroke: Stroke, val detail: Path, val extra: Path) : Function1<DrawScope, Unit> {
    /**
     * Every draw reuses the same captured Path objects rather than rebuilding them.
     */
    override fun invoke(drawScope: DrawScope): Unit = drawThreePathIcon(outline, color, detailStroke, detail, extra, drawScope)
}
