/*
 * Builds the app's Compose theme from live preferences. DornelioTheme turns the scale, card-corner
 * and accent settings into an optional accent colour, a card shape and a scaled Density. It
 * provides the accent and density as locals before composing DornelioThemeContent, so everything
 * composed inside, rememberAnimatedProtocolColors included, runs under them. DornelioThemeContent
 * maps the protocol colours onto a dark Material scheme and hands the content the protocol colours
 * and the card shape. A change to any collected preference recomposes everything from
 * DornelioTheme down.
 */
package com.dornelio.tgproxy.ui.theme

import android.os.Build
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.service.CardCornerStyle

/** The outline shape of the cards, as the corner settings give it. */
val LocalCardShape = staticCompositionLocalOf<Shape> { RoundedCornerShape(16.dp) }

/**
 * The app's theme: dark AMOLED Material colours, the adaptive metrics, the protocol colours and the
 * card shape.
 */
@Composable
fun DornelioTheme(content: @Composable () -> Unit) {
    // The preferences come from the application singleton, so it must exist before the first
    // composition; each collectAsState below recomposes this function whenever its flow emits.
    val prefs = DornelioApplication.instance.prefsManager
    val uiScale by prefs.uiScaleFlow.collectAsState()
    val textScale by prefs.textScaleFlow.collectAsState()
    val cornerStyle by prefs.cardCornerStyleFlow.collectAsState()
    val cornerRadius by prefs.cardCornerRadiusDpFlow.collectAsState()
    val accentMode by prefs.themeAccentModeFlow.collectAsState()
    val presetId by prefs.themePresetIdFlow.collectAsState()
    val customHex by prefs.themeCustomColorHexFlow.collectAsState()
    val brightness by prefs.themeBrightnessFlow.collectAsState()
    val saturation by prefs.themeSaturationFlow.collectAsState()
    val context = LocalContext.current
    // MONET yields null below Android 12 (API 31), the same value PROTOCOL_DEFAULT yields; STEALTH
    // reuses the muted text colour as the accent.
    val baseAccent: Color? = when (accentMode) {
        ThemeAccentMode.PROTOCOL_DEFAULT -> null
        ThemeAccentMode.STEALTH -> textMuted
        ThemeAccentMode.PRESET -> ThemePresets.byId(presetId).primaryColor
        ThemeAccentMode.MONET -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) dynamicDarkColorScheme(context).primary else null
        ThemeAccentMode.CUSTOM -> ColorEngine.parseHexColor(customHex)
    }
    // Brightness and saturation only change a chosen colour; a null accent stays null.
    val accent = baseAccent?.let { ColorEngine.adjust(it, brightness, saturation) }
    // SHARP ignores the radius setting, and CYBER_CHISEL cuts at half of it, so a 16 dp radius
    // gives 8 dp bevels.
    val cardShape = when (cornerStyle) {
        CardCornerStyle.ROUNDED -> RoundedCornerShape(cornerRadius.dp)
        CardCornerStyle.SHARP -> RoundedCornerShape(2.dp)
        CardCornerStyle.CYBER_CHISEL -> CutCornerShape((cornerRadius / 2f).dp)
    }
    // The surrounding density is read first so the scales multiply it. A device density of 2.75
    // with uiScale 1.2 gives 3.3, which resizes every dp below, and fontScale 1.0 with textScale
    // 1.1 gives 1.1.
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalThemeAccent provides accent,
        LocalDensity provides Density(density.density * uiScale, density.fontScale * textScale),
    ) { DornelioThemeContent(cardShape, content) }
}

@Composable
private fun DornelioThemeContent(cardShape: Shape, content: @Composable () -> Unit) {
    // Primary and secondary follow the protocol colours; the other listed roles are fixed, and
    // darkColorScheme fills every role not listed here with its defaults.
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
                LocalCardShape provides cardShape,
                content = content,
            )
        }
    }
}
