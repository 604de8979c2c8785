/*
 * Collects the UI dimension settings from ProxyPreferences flows as Compose state, then keeps an
 * expanded flag and editable slider copies of the four numeric settings. Until a flow emits, its
 * initial value is shown: 1.0 scales, rings on, glass off.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.dornelio.tgproxy.service.CardCornerStyle
import com.dornelio.tgproxy.service.ProxyPreferences

@Composable
fun SettingsUiDimensionsCard(
    accentColor: Color,
    onInfoClick: (String) -> Unit
) {
    val context    = LocalContext.current
    // Each collectAsState call recomposes this function on every emission; the initial value only
    // covers frames before the first emission.
    val uiScale             by ProxyPreferences.uiScaleFlow(context).collectAsState(initial = 1.0f)
    val textScale           by ProxyPreferences.textScaleFlow(context).collectAsState(initial = 1.0f)
    val orbitalScale        by ProxyPreferences.orbitalScaleFlow(context).collectAsState(initial = 1.0f)
    val homeRingsEnabled    by ProxyPreferences.homeRingsEnabledFlow(context).collectAsState(initial = true)
    val liquidGlassEnabled  by ProxyPreferences.liquidGlassEnabledFlow(context).collectAsState(initial = false)
    // Card corner-shape family.
    val cardCornerStyle     by ProxyPreferences.cardCornerStyleFlow(context).collectAsState(initial = CardCornerStyle.ROUNDED)
    // Card corner radius in dp.
    val cardCornerRadiusDp  by ProxyPreferences.cardCornerRadiusDpFlow(context).collectAsState(initial = 12f)

    // This remember has no key, so the flag survives recomposition but resets to false when this
    // composable leaves the composition.
    var isExpanded      by remember { mutableStateOf(false) }

    // Local slider values, seeded from the stored settings.
    var sliderUiScale      by remember(uiScale) { mutableFloatStateOf(uiScale) }
    // remember is keyed on each stored value, so a later flow emission reseeds the matching
    // local slider value.
    var sliderTextScale    by remember(textScale) { mutableFloatStateOf(textScale) }
    var sliderOrbitalScale by remember(orbitalScale) { mutableFloatStateOf(orbitalScale) }
    // If the stored radius changes from 12 to 16, the key changes and any undragged or unsaved
    // slider value becomes 16.
    var sliderCornerRadius by remember(cardCornerRadiusDp) { mutableFloatStateOf(cardCornerRadiusDp) }
}
