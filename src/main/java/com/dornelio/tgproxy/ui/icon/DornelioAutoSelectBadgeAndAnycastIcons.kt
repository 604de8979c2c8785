/*
 * Draws two small Compose icons in the protocol accent colours. AutoSelectBadgeIcon wraps
 * DornelioAutoSelectIcon in a clipped, tinted box with a border, and its padding shrinks the area
 * the icon fills. DornelioGlobalAnycastIcon falls back to theme colours for unset tints and
 * applies alpha. It converts the stroke width to pixels and builds two Stroke styles. It then
 * passes them, three remembered Path objects and two remembered size holders to
 * drawGlobalAnycastIcon, which draws inside a Canvas.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Бейдж «AUTO»: лого [DornelioAutoSelectIcon] на тонированном фоне цвета акцента с рамкой.
 *
 * По умолчанию размер 20×13 под padding 1.5dp → внутренний контент **17×10dp**.
 */
@Composable
fun AutoSelectBadgeIcon(
    modifier: Modifier = Modifier.size(width = 20.dp, height = 13.dp),
    accentColor: Color = LocalProtocolColors.current.primary,
) {
    // Clip comes first so the tinted background follows the rounded corners; the border is drawn
    // before padding so it sits on the outer edge.
    val badgeShape = remember { RoundedCornerShape(3.dp) }
    val borderStroke = 0.8f.dp
    val iconPadding = 1.5f.dp
    Box(
        modifier = modifier
            .clip(badgeShape)
            .background(accentColor.copy(alpha = 0.12f))
            .border(borderStroke, accentColor.copy(alpha = 0.55f), badgeShape)
            .padding(iconPadding),
        contentAlignment = Alignment.Center,
    ) {
        // The secondary tint reuses the accent at 0.75 alpha, so both layers share one hue.
        DornelioAutoSelectIcon(
            modifier = Modifier.fillMaxSize(),
            tint = accentColor,
            secondaryTint = accentColor.copy(alpha = 0.75f),
            strokeWidth = 1.0f.dp,
        )
    }
}

/**
 * Иконка глобуса anycast. Пути [Path] запоминаются и переиспользуются между перерисовками.
 *
 * Если [tint] / [secondaryTint] не заданы, берутся цвета протокола из темы.
 */
@Composable
fun DornelioGlobalAnycastIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp = 1.5f.dp,
    alpha: Float = 1.0f,
) {
    val proto = LocalProtocolColors.current
    // copy replaces the colour's own alpha rather than multiplying it, so a half-transparent tint
    // with alpha 1.0 becomes opaque.
    val effectiveTint = (if (tint != Color.Unspecified) tint else proto.primary).copy(alpha = alpha)
    // Secondary alpha is scaled further, e.g. alpha 0.6 gives 0.51.
    val effectiveSecondary =
        (if (secondaryTint != Color.Unspecified) secondaryTint else proto.light).copy(alpha = alpha * 0.85f)
    val density = LocalDensity.current
    // Keyed on density as well, so 1.5dp becomes 3px at density 2 and is recomputed if density
    // changes.
    val strokeWidthPx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val solidStroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    // The thin stroke is 0.8 of the solid width, e.g. 3px gives 2.4px.
    val thinStroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx * 0.8f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    // Not keyed on size, so the same Path objects live across recompositions and are filled by the
    // draw function.
    val globePath = remember { Path() }
    val meshRaysPath = remember { Path() }
    val beaconsPath = remember { Path() }
    // Размеры холста при последней отрисовке (-1 — ещё не рисовали).
    val lastW = remember { mutableFloatStateOf(-1f) }
    // The state holders themselves are passed, not their values, so drawing can read and record
    // the canvas size.
    val lastH = remember { mutableFloatStateOf(-1f) }

    // The Canvas lambda's DrawScope receiver is passed explicitly as the last argument.
    Canvas(modifier = modifier) { drawGlobalAnycastIcon(globePath, meshRaysPath, beaconsPath, effectiveTint, solidStroke, effectiveSecondary, thinStroke, lastW, lastH, this) }
}
