/*
 * Renders the shader-wallpaper part of a wallpaper settings card: a description banner, a notice
 * on devices below API 33 (TIRAMISU), a row of three preset buttons, and a collapsible settings
 * panel. The class only holds state objects supplied by its caller. The preset buttons read
 * activeShaderPreset and, on API 33 and above, pass the chosen preset to prefs and clear
 * showResetConfirm. The panel is shown only while isShader is true and receives the same accent
 * color, preset state, slider states, haptics, reset flag and prefs, so both parts work on one
 * shared set of state.
 */
package com.dornelio.tgproxy.ui

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.AgslShaderPreset
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.ui.theme.springPress

// ─── AGSL Shader section ────────────────────────────────────────────────
internal class SettingsWallpaperCardShaderContent(
    private val isShader: Boolean,
    private val accentColor: Color,
    private val activeShaderPreset: State<AgslShaderPreset>,
    private val haptic: HapticFeedback,
    private val prefs: PreferencesManager,
    private val showResetConfirm: MutableState<Boolean>,
    private val sliderShaderSpeed: MutableFloatState,
    private val sliderDim: MutableFloatState
) {
    /**
     * Must be called from a composition; reading activeShaderPreset.value below makes the buttons
     * recompose whenever that state changes.
     */
    @Composable
    fun Content(scope: AnimatedVisibilityScope) {
        // Children are spaced 10dp apart; the legacy notice is an extra child only below API 33,
        // so the number of gaps depends on the device.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // ── Description banner ─────────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.03f))
                    .border(1.dp, amoledBorder, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = stringResource(R.string.settings_customization_wallpaper_shader_title),
                    color = textWhite,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Uses the accent color on API 33 and above, where presets can be activated, and
                // the muted color below it.
                Text(
                    text = stringResource(R.string.settings_customization_wallpaper_shader_notice),
                    color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) accentColor else textMuted,
                    fontSize = 10.5.sp,
                    fontFamily = FontFamily.Monospace
                )
            }

            // ── API < 33 notice ───────────────────────────────────────
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Shown only below API 33; there, tapping a preset gives haptic feedback and
                // changes nothing.
                Text(
                    text = stringResource(R.string.settings_customization_wallpaper_shader_legacy_unsupported),
                    color = textMuted,
                    fontSize = 11.sp,
                    lineHeight = 15.sp
                )
            }

            // ── Preset picker ─────────────────────────────────────────
            val shaderPresets = listOf(
                AgslShaderPreset.PERSPECTIVE_GRID to R.string.settings_customization_wallpaper_shader_grid,
                AgslShaderPreset.DIGITAL_STREAM to R.string.settings_customization_wallpaper_shader_stream,
                AgslShaderPreset.SCANLINES to R.string.settings_customization_wallpaper_shader_scanlines
            )
            // Each button takes weight(1f), so the three presets share the width left after the
            // two 8dp gaps equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The fixed order of the list sets the left-to-right button order and keeps the
                // animateColorAsState calls in a stable order across recompositions.
                shaderPresets.forEach { (preset, labelRes) ->
                    val isSelected = isShader && activeShaderPreset.value == preset
                    // Selection needs both isShader and a matching preset, so a stored preset
                    // stays unhighlighted in other wallpaper modes; for example, isShader false
                    // with SCANLINES stored leaves all three buttons muted.
                    val borderColor by animateColorAsState(
                        targetValue = if (isSelected) accentColor else amoledBorder,
                        label = "shader_btn_border"
                    )
                    val textColor by animateColorAsState(
                        targetValue = if (isSelected) textWhite else textMuted,
                        label = "shader_btn_text"
                    )
                    // One shape is used for both the border and the clip, so clipped content
                    // follows the drawn outline.
                    val shape = RoundedCornerShape(12.dp)
                    // A selected button is filled with the accent at 12% alpha, and an unselected
                    // one is transparent.
                    Surface(
                        color = if (isSelected) accentColor.copy(alpha = 0.12f) else Color.Transparent,
                        border = BorderStroke(1.dp, borderColor),
                        shape = shape,
                        modifier = Modifier
                            .weight(1f)
                            .clip(shape)
                            .springPress(onClick = {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // The stronger LongPress haptic marks a real activation.
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    // Nothing local records the choice; highlighting changes only
                                    // when activeShaderPreset and isShader, as supplied to this
                                    // class, reflect it.
                                    prefs.activateShaderWallpaper(preset)
                                    // Picking a preset dismisses any pending reset confirmation.
                                    showResetConfirm.value = false
                                } else {
                                    // A lighter haptic acknowledges the tap on unsupported
                                    // versions, with no state change.
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                }
                            }),
                    ) {
                        // The label receives the animated text color, so it fades along with the
                        // border.
                        PresetLabel(labelRes, isSelected, textColor)
                    }
                }
            }

            // ── Shader settings (shown when isShader = true) ──────────
            AnimatedVisibility(
                visible = isShader,
                enter = expandVertically(animationSpec = tween(240)) + fadeIn(tween(220)),
                exit = shrinkVertically(animationSpec = tween(180)) + fadeOut(tween(160))
            ) {
                // WallpaperCardAnimatedContent returns a function that is invoked with this
                // AnimatedVisibility scope, so the panel composes inside the expand and fade. The
                // panel enters over 240ms/220ms and exits faster, over 180ms/160ms.
                WallpaperCardAnimatedContent(
                    accentColor,
                    activeShaderPreset,
                    sliderShaderSpeed,
                    sliderDim,
                    haptic,
                    showResetConfirm,
                    prefs
                )(this)
            }
        }
    }
}
