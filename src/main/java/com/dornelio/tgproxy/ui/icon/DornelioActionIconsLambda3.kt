/*
 * Keeps an outline path, a color, a detail stroke and a detail path, and passes them with each
 * DrawScope to drawOutlineAndDetailIcon.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class DornelioActionIconsLambda3(val outline: Path, val color: Color, val detailStroke: Stroke, val detail: Path) : Function1<DrawScope, Unit> {
    /**
     * Nothing is computed here; each call forwards the same captured values.
     */
    override fun invoke(drawScope: DrawScope): Unit = drawOutlineAndDetailIcon(outline, color, detailStroke, detail, drawScope)
}
