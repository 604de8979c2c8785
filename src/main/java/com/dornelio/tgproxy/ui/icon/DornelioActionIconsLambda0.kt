/*
 * Keeps an outline path, a color, a detail stroke and a detail path, and hands all four with each
 * DrawScope to drawPathPairIcon.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class DornelioActionIconsLambda0(val outline: Path, val color: Color, val detailStroke: Stroke, val detail: Path) : Function1<DrawScope, Unit> {
    /**
     * The stored Path references are reused on every draw, so changing those paths later changes
     * what is drawn.
     */
    override fun invoke(drawScope: DrawScope): Unit = drawPathPairIcon(outline, color, detailStroke, detail, drawScope)
}
