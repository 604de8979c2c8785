package com.dornelio.tgproxy.ui.theme

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * CompositionLocal для доступа к AdaptiveMetrics откуда угодно в дереве Compose
 */
val LocalAdaptiveMetrics = compositionLocalOf {
    // Дефолтное значение — стандартный телефон
    AdaptiveMetrics(
        screenWidthDp = 390.dp,
        screenHeightDp = 844.dp,
        density = 2.75f,
        fontScale = 1f,
        scaleFactor = 1f,
        windowWidthClass = WindowWidthClass.COMPACT,
        isCompact = false,
        isTabletOrLandscape = false,
        horizontalPadding = 18.dp,
        cardCornerRadius = 24.dp,
    )
}

/**
 * Composable, который вычисляет [AdaptiveMetrics] и предоставляет их
 * через [LocalAdaptiveMetrics] всему поддереву.
 */
@Composable
fun ProvideAdaptiveMetrics(content: @Composable () -> Unit) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current

    val screenWidthDp = configuration.screenWidthDp.dp
    val screenHeightDp = configuration.screenHeightDp.dp
    val densityFactor = density.density
    val fontScale = density.fontScale

    // Классификация размера окна по ширине
    val windowWidthClass = when {
        screenWidthDp < 600.dp -> WindowWidthClass.COMPACT
        screenWidthDp < 840.dp -> WindowWidthClass.MEDIUM
        else -> WindowWidthClass.EXPANDED
    }

    // Масштабный фактор: 1.0 на 390 dp, ограничен для экстремумов
    val scaleFactor = (screenWidthDp.value / 390f).coerceIn(0.86f, 1.20f)

    // Widths from 360 dp up to 600 dp set neither flag and use the default 18 dp padding.
    val isCompact = screenWidthDp < 360.dp
    val isTabletOrLandscape = screenWidthDp >= 600.dp

    val horizontalPadding = when {
        isCompact -> 14.dp
        // This uses the same 600 dp threshold as isTabletOrLandscape and the MEDIUM class.
        screenWidthDp >= 600.dp -> 24.dp
        else -> 18.dp
    }

    val cardCornerRadius = if (isCompact) 20.dp else 24.dp

    // Only the listed keys trigger a rebuild. isCompact, isTabletOrLandscape, horizontalPadding
    // and cardCornerRadius all derive from screenWidthDp, so they stay consistent.
    val metrics = remember(
        screenWidthDp, screenHeightDp, densityFactor, fontScale,
        scaleFactor, windowWidthClass,
    ) {
        AdaptiveMetrics(
            screenWidthDp = screenWidthDp,
            screenHeightDp = screenHeightDp,
            density = densityFactor,
            fontScale = fontScale,
            scaleFactor = scaleFactor,
            windowWidthClass = windowWidthClass,
            isCompact = isCompact,
            isTabletOrLandscape = isTabletOrLandscape,
            horizontalPadding = horizontalPadding,
            cardCornerRadius = cardCornerRadius,
        )
    }

    // Outside this provider, readers get the default 390 dp phone metrics with scaleFactor 1.
    CompositionLocalProvider(LocalAdaptiveMetrics provides metrics) {
        content()
    }
}

/**
 * Модификатор: adds standard adaptive content padding.
 * Использование: `modifier.adaptiveContentPadding()`
 */
@Composable
fun Modifier.adaptiveContentPadding(vertical: Dp = 0.dp): Modifier {
    val metrics = LocalAdaptiveMetrics.current
    return this.padding(
        horizontal = metrics.horizontalPadding,
        vertical = vertical,
    )
}

/**
 * Модификатор: ограничивает ширину контента для планшетов / ландшафта.
 * На телефоне — fillMaxWidth. На планшете — widthIn(max = maxWidth).
 */
@Composable
fun Modifier.adaptiveContainerWidth(maxWidth: Dp = 640.dp): Modifier {
    val metrics = LocalAdaptiveMetrics.current
    return if (metrics.isTabletOrLandscape) {
        this
            .fillMaxWidth()
            .widthIn(max = maxWidth)
    } else {
        this.fillMaxWidth()
    }
}

/**
 * Dp-расширение: масштабирует значение в зависимости от ширины экрана.
 * Использование: `16.dp.adaptive()`
 */
@Composable
fun Dp.adaptive(): Dp {
    val metrics = LocalAdaptiveMetrics.current
    // The result depends on screen width. At 320 dp, 320/390 ≈ 0.82 is clamped to 0.86, so 16.dp
    // becomes 13.76.dp. At 600 dp, 1.54 is clamped to 1.2.
    return this * metrics.scaleFactor
}

/**
 * TextUnit-расширение: масштабирует sp в зависимости от ширины экрана.
 * Ограничивает рост до [maxFontScaleFactor] (default 1.35) для чёткой читаемости.
 * Использование: `14.sp.adaptive()`
 */
@Composable
fun TextUnit.adaptive(maxFontScaleFactor: Float = 1.35f): TextUnit {
    val metrics = LocalAdaptiveMetrics.current
    // Caps the effective text growth at maxFontScaleFactor. With a system fontScale of 1.5 and the
    // default 1.35, fScale is 0.9, so 14 sp becomes 12.6 sp and renders at 12.6 × 1.5 = 18.9 sp,
    // which is 14 × 1.35. At or below the cap the value is left unchanged.
    val fScale = if (metrics.fontScale > maxFontScaleFactor) {
        maxFontScaleFactor / metrics.fontScale
    } else 1f // масштаб шрифта в пределах лимита — не трогаем

    // Narrow screens under 360 dp shrink text a further 8%, applied after the font-scale cap.
    val widthFactor = if (metrics.isCompact) 0.92f else 1f
    return (this.value * fScale * widthFactor).sp
}

/**
 * Удобная функция для создания TextUnit с автоматическим масштабированием.
 * Использование: `adaptiveSp(14f)`
 */
@Composable
fun adaptiveSp(baseSp: Float, maxFontScaleFactor: Float = 1.35f): TextUnit =
    baseSp.sp.adaptive(maxFontScaleFactor)
