/*
 * Renders the body of the wallpaper customization card in Compose. It shows a live shader preview
 * under a black dim overlay, a tappable reset row, and two labelled sliders for shader speed and
 * dim. The state holders come in from the caller and are read inside invoke, so each slider write
 * recomposes the slider, its value label and the preview together. Each slider persists its value
 * twice: on every drag step with commit = false, and once more with commit = true when the drag
 * ends. The reset row only flips showResetConfirmState, and any code reading that flag decides
 * what happens next.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.AgslShaderPreset
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textWhite
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The constructor takes State and MutableState holders rather than plain values. The reads happen
 * during composition in invoke, so Compose recomposes this content whenever the caller or a slider
 * changes them.
 */
internal class WallpaperCardAnimatedContent(
    private val accentColor: Color,
    private val activeShaderPresetState: State<AgslShaderPreset>,
    private val sliderShaderSpeedState: MutableFloatState,
    private val sliderDimState: MutableFloatState,
    private val haptic: HapticFeedback,
    private val showResetConfirmState: MutableState<Boolean>,
    private val prefs: PreferencesManager,
) {
    /**
     * Being an operator invoke, an instance is called like a composable function, e.g.
     * content(scope), from inside an animated container.
     */
    @Composable
    @Suppress("LongMethod")
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The three values are read once per composition and shared by the preview, the labels and
        // the slider positions below. The slider callbacks read the holders again instead, because
        // a lambda built in an earlier composition would otherwise use a stale value.
        val activeShaderPreset = activeShaderPresetState.value
        val sliderShaderSpeed = sliderShaderSpeedState.floatValue
        val sliderDim = sliderDimState.floatValue
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // ── Preview ──────────────────────────────────────
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(130.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .border(1.dp, amoledBorder, RoundedCornerShape(14.dp)),
                    ) {
                        // The speed goes straight from the slider state to the shader, so dragging
                        // the speed slider changes the preview animation immediately.
                        AgslWallpaperShader(
                            preset = activeShaderPreset,
                            accentColor = accentColor,
                            modifier = Modifier.fillMaxSize(),
                            speed = sliderShaderSpeed,
                        )
                        // Drawn after the shader inside the same Box, this overlay covers it. Its
                        // alpha is the dim value itself, e.g. 0.40 gives black at 40% opacity.
                        // Through the slider the value stays between 0.10 and 0.85, so the preview
                        // is never fully clear or fully black.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Black.copy(alpha = sliderDim)),
                        )
                        // Animation-type chip (bottom-right)
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(8.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.Black.copy(alpha = 0.65f))
                                .border(1.dp, amoledBorder, RoundedCornerShape(8.dp))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        ) {
                            // A fixed label, independent of the selected preset and of the speed
                            // slider.
                            Text(
                                text = "AGSL \u00b7 120 FPS",
                                color = textWhite,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }

                    // Read once and reused for the reset row border and for both sliders' inactive
                    // track colour.
                    val borderColor = amoledBorder
                    // The whole row is the click target via springPress. Each tap plays a haptic
                    // tick and inverts the flag, so a second tap turns the confirmation request
                    // off again.
                    Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .springPress(onClick = {
                                        haptic.performHapticFeedback(
                                            HapticFeedbackType.TextHandleMove
                                        )
                                        showResetConfirmState.value = !showResetConfirmState.value
                                    }),
                                shape = RoundedCornerShape(12.dp),
                                color = Color.Transparent,
                                border = BorderStroke(1.dp, borderColor),
                                content = @Composable {
                                    Column(
                                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
                                    ) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                        ) {
                                            // The row holds a single text, so SpaceBetween leaves
                                            // it at the start edge.
                                            Text(stringResource(R.string.settings_customization_wallpaper_reset_defaults), color = textWhite, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                        }
                                    }
                                },
                            )

                    // Groups the speed and dim controls. Each control is a label/value row above a
                    // full-width slider.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Shader animation speed
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = stringResource(R.string.settings_customization_wallpaper_shader_speed),
                                    color = textWhite,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                                // Locale.US fixes the decimal separator as a dot whatever the
                                // device locale is. One decimal place is shown, e.g. 0.2 gives
                                // "0.2x" and 2.5 gives "2.5x".
                                Text(
                                    text = String.format(Locale.US, "%.1fx", sliderShaderSpeed),
                                    color = accentColor,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            // Each drag step updates the state first, which moves the thumb, the
                            // label and the preview, then stores the value with commit = false. On
                            // release, the value is read back from the holder and stored with
                            // commit = true, so the final position is written once more. The range
                            // 0.2 to 2.5 bounds the speed the shader receives from this control.
                            Slider(
                                value = sliderShaderSpeed,
                                onValueChange = { v ->
                                    sliderShaderSpeedState.floatValue = v
                                    prefs.setWallpaperShaderSpeed(v, commit = false)
                                },
                                onValueChangeFinished = {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    prefs.setWallpaperShaderSpeed(sliderShaderSpeedState.floatValue, commit = true)
                                },
                                valueRange = 0.2f..2.5f,
                                colors = SliderDefaults.colors(
                                    thumbColor = accentColor,
                                    activeTrackColor = accentColor,
                                    inactiveTrackColor = borderColor,
                                ),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }

                        // Background dim
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = stringResource(R.string.settings_customization_wallpaper_dim),
                                    color = textWhite,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                                // The fraction becomes a whole percentage, e.g. 0.375 → 37.5 →
                                // roundToInt 38 → "38%". Across the slider range the label runs
                                // from "10%" to "85%".
                                Text(
                                    text = "${(sliderDim * 100).roundToInt()}%",
                                    color = accentColor,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            // Follows the same two-step persistence as the speed slider. Drag
                            // steps use commit = false and the release uses commit = true, and the
                            // final value comes from sliderDimState rather than the captured
                            // sliderDim.
                            Slider(
                                value = sliderDim,
                                onValueChange = { v ->
                                    sliderDimState.floatValue = v
                                    prefs.setWallpaperDim(v, commit = false)
                                },
                                onValueChangeFinished = {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    prefs.setWallpaperDim(sliderDimState.floatValue, commit = true)
                                },
                                valueRange = 0.10f..0.85f,
                                colors = SliderDefaults.colors(
                                    thumbColor = accentColor,
                                    activeTrackColor = accentColor,
                                    inactiveTrackColor = borderColor,
                                ),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
    }
}
