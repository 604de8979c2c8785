package com.dornelio.tgproxy.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The outline shape of the cards, as the corner settings give it. */
val LocalCardShape = staticCompositionLocalOf<Shape> { RoundedCornerShape(16.dp) }

/**
 * The app's theme: dark AMOLED Material colours, the adaptive metrics, the protocol colours and the
 * card shape.
 */
@Composable
fun DornelioTheme(content: @Composable () -> Unit) {
    val colors = rememberAnimatedProtocolColors()
    val scheme = darkColorScheme(
        primary = colors.primary,
        secondary = colors.light,
        background = amoledBackground,
        surface = amoledSurface,
        surfaceContainer = amoledSurface,
        surfaceContainerLow = amoledSurfaceLow,
        onBackground = textWhite,
        onSurface = textWhite,
        onSurfaceVariant = textMuted,
        outline = amoledBorder,
        error = bloodRed,
    )
    MaterialTheme(colorScheme = scheme) {
        ProvideAdaptiveMetrics {
            CompositionLocalProvider(
                LocalProtocolColors provides colors,
                LocalCardShape provides RoundedCornerShape(16.dp),
                content = content,
            )
        }
    }
}
