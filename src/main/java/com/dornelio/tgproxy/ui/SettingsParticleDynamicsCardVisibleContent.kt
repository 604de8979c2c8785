/*
 * Shows a settings card for wallpaper particles: a row of style chips and four sliders for size,
 * speed, count and parallax depth, all wrapped in an animated container that appears only while
 * particles are switched on. SettingsParticleDynamicsCard collects the preference flows into
 * Compose state, creates the slider states and hands everything to a private holder class whose
 * Content function draws the layout. A chip tap writes the chosen style straight to the
 * preferences. A slider drag updates its local state and calls the matching setter with false on
 * every move, then with true once when the drag ends. New values reach the screen again through
 * the flows.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.ParticleStyle
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.LocalCardShape
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import java.util.Locale

/**
 * Holds what one composition of the card collected, so Content can read it without parameters; it
 * keeps no state of its own. The slider states are created and remembered by the caller, and each
 * pair in styles links a style to the string resource shown on its chip.
 */
private class SettingsParticleDynamicsCardVisibleContent(
	private val styles: List<Pair<ParticleStyle, Int>>,
	private val activeStyle: ParticleStyle,
	private val accentColor: Color,
	private val haptic: HapticFeedback,
	private val prefs: PreferencesManager,
	private val sliderSize: MutableFloatState,
	private val sliderSpeed: MutableFloatState,
	private val sliderCount: MutableIntState,
	private val sliderDepth: MutableFloatState,
	private val parallaxEnabled: State<Boolean>,
) {
	/**
	 * Declared on AnimatedVisibilityScope so it can be called with that receiver from inside the
	 * AnimatedVisibility content lambda.
	 */
	@Composable
	fun AnimatedVisibilityScope.Content() {
			Column(
				verticalArrangement = Arrangement.spacedBy(14.dp)
			) {
				Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
					Text(
						text = androidx.compose.ui.res.stringResource(R.string.settings_customization_wallpaper_particles_style),
						fontSize = 11.5.sp,
						color = textWhite,
						fontWeight = FontWeight.SemiBold
					)
					Row(
						modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
						horizontalArrangement = Arrangement.spacedBy(8.dp),
						verticalAlignment = Alignment.Top
					) {
	                    // Chips follow the order of styles, and a chip is marked selected when its
	                    // style equals activeStyle, so two equal entries would both be
	                    // highlighted.
	                    styles.forEach { (style, labelRes) ->
	                        val selected = activeStyle == style
	                        val borderColor by animateColorAsState(
	                            targetValue = if (selected) accentColor else amoledBorder,
	                            label = "particle_style_border"
	                        )
	                        val textColor by animateColorAsState(
	                            targetValue = if (selected) textWhite else textMuted,
	                            label = "particle_style_text"
	                        )
	                        val shape = RoundedCornerShape(10.dp)
	                        // A tap changes only the stored style, not activeStyle, so the
	                        // highlight moves once the style flow emits the new value and the card
	                        // recomposes.
	                        Surface(
	                            modifier = Modifier
	                                .clip(RoundedCornerShape(10.dp))
	                                .springPress {
	                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
	                                    prefs.setWallpaperParticlesStyle(style)
	                                },
	                            shape = shape,
	                            color = if (selected) accentColor.copy(alpha = 0.12f) else Color.Transparent,
	                            border = BorderStroke(1.dp, borderColor)
	                        ) {
	                            Text(
	                                text = stringResource(labelRes),
	                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
	                                color = textColor,
	                                fontSize = 11.sp,
	                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
	                            )
	                        }
	                    }
					}
				}

				// Particles size slider
				Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
					Row(
						modifier = Modifier.fillMaxWidth(),
						horizontalArrangement = Arrangement.SpaceBetween,
						verticalAlignment = Alignment.CenterVertically
					) {
						Text(
							text = androidx.compose.ui.res.stringResource(R.string.settings_customization_particles_size),
							fontSize = 11.5.sp,
							color = textWhite,
						)
						// Locale.US keeps a dot as the decimal mark whatever the device locale is,
						// so 1.5 always reads as "1.50x".
						Text(
							String.format(Locale.US, "%.2fx", sliderSize.floatValue),
							fontSize = 11.5.sp,
							color = accentColor,
							fontWeight = FontWeight.Bold,
							fontFamily = FontFamily.Monospace,
						)
					}
					// The local state is set before the setter is called, so the thumb follows the
					// finger straight away. The setter gets false on each move and true once from
					// onValueChangeFinished, which passes the last local value. The range runs
					// from 0.5 to 2.5.
					Slider(
						value = sliderSize.floatValue,
						onValueChange = {
							sliderSize.floatValue = it
							prefs.setWallpaperParticlesSize(it, false)
						},
						modifier = Modifier.fillMaxWidth(),
						valueRange = 0.5f..2.5f,
						onValueChangeFinished = {
							haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
							prefs.setWallpaperParticlesSize(sliderSize.floatValue, true)
						},
						colors = androidx.compose.material3.SliderDefaults.colors(
							thumbColor = accentColor,
							activeTrackColor = accentColor,
							inactiveTrackColor = amoledBorder
						)
					)
				}

				// Particles speed slider
				Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
					Row(
						modifier = Modifier.fillMaxWidth(),
						horizontalArrangement = Arrangement.SpaceBetween,
						verticalAlignment = Alignment.CenterVertically
					) {
						Text(
							text = stringResource(R.string.settings_customization_wallpaper_particles_speed),
							fontSize = 11.5.sp,
							color = textWhite,
						)
						Text(
							String.format(Locale.US, "%.2fx", sliderSpeed.floatValue),
							fontSize = 11.5.sp,
							color = accentColor,
							fontWeight = FontWeight.Bold,
							fontFamily = FontFamily.Monospace,
						)
					}
					// Follows the same drag-then-finish pattern as the size slider, limited to 0.5
					// to 2.0.
					Slider(
						value = sliderSpeed.floatValue,
						onValueChange = {
							sliderSpeed.floatValue = it
							prefs.setWallpaperParticlesSpeed(it, false)
						},
						modifier = Modifier.fillMaxWidth(),
						valueRange = 0.5f..2.0f,
						onValueChangeFinished = {
							haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
							prefs.setWallpaperParticlesSpeed(sliderSpeed.floatValue, true)
						},
						colors = SliderDefaults.colors(
							thumbColor = accentColor,
							activeTrackColor = accentColor,
							inactiveTrackColor = amoledBorder
						)
					)
				}

				// Particles count slider
				Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
					Row(
						modifier = Modifier.fillMaxWidth(),
						horizontalArrangement = Arrangement.SpaceBetween,
						verticalAlignment = Alignment.CenterVertically
					) {
						Text(
							text = stringResource(R.string.settings_customization_wallpaper_particles_count),
							fontSize = 11.5.sp,
							color = textWhite,
						)
						// Shows the whole-number count as plain digits, with no suffix.
						Text(
							sliderCount.intValue.toString(),
							fontSize = 11.5.sp,
							color = accentColor,
							fontWeight = FontWeight.Bold,
							fontFamily = FontFamily.Monospace,
						)
					}
					// The slider has no steps, so its value is continuous, and toInt truncates it.
					// For example, 57.9 becomes 57. Because the slider is fed back the stored int,
					// the thumb jumps between whole numbers from 8 to 100.
					Slider(
						value = sliderCount.intValue.toFloat(),
						onValueChange = {
							sliderCount.intValue = it.toInt()
							prefs.setWallpaperParticlesCount(it.toInt(), false)
						},
						modifier = Modifier.fillMaxWidth(),
						valueRange = 8f..100f,
						onValueChangeFinished = {
							haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
							prefs.setWallpaperParticlesCount(sliderCount.intValue, true)
						},
						colors = SliderDefaults.colors(
							thumbColor = accentColor,
							activeTrackColor = accentColor,
							inactiveTrackColor = amoledBorder
						)
					)
				}

				// Parallax depth slider; moving it turns parallax on
				Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
					Row(
						modifier = Modifier.fillMaxWidth(),
						horizontalArrangement = Arrangement.SpaceBetween,
						verticalAlignment = Alignment.CenterVertically
					) {
						// The weight lets the label and description take the spare width, which
						// keeps the value text at the end of the row.
						Column(modifier = Modifier.weight(1f)) {
							Text(
								text = stringResource(R.string.settings_customization_wallpaper_parallax_depth),
								fontSize = 11.5.sp,
								color = textWhite,
							)
							Text(
								text = stringResource(R.string.settings_customization_wallpaper_parallax_depth_desc),
								fontSize = 10.5.sp,
								color = textMuted,
								lineHeight = 13.sp,
							)
						}
						// Uses one decimal place, unlike the other sliders, so a depth of 0.84
						// shows as "0.8x".
						Text(
							String.format(Locale.US, "%.1fx", sliderDepth.floatValue),
							fontSize = 11.5.sp,
							color = accentColor,
							fontWeight = FontWeight.Bold,
							fontFamily = FontFamily.Monospace,
						)
					}
					// parallaxEnabled comes in as a State object and not as a plain value, so each
					// callback reads its current value when it runs. Parallax is switched on
					// before the depth is written. The check is repeated on finish for drags that
					// end without a prior move event.
					Slider(
						value = sliderDepth.floatValue,
						onValueChange = {
							sliderDepth.floatValue = it
							if (!parallaxEnabled.value) {
								prefs.setWallpaperParallaxEnabled(true)
							}
							prefs.setWallpaperParallaxDepth(it, false)
						},
						modifier = Modifier.fillMaxWidth(),
						valueRange = 0.2f..2.5f,
						onValueChangeFinished = {
							haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
							if (!parallaxEnabled.value) {
								prefs.setWallpaperParallaxEnabled(true)
							}
							prefs.setWallpaperParallaxDepth(sliderDepth.floatValue, true)
						},
						colors = SliderDefaults.colors(
							thumbColor = accentColor,
							activeTrackColor = accentColor,
							inactiveTrackColor = amoledBorder
						)
					)
				}
			}
	}
}

/**
 * The particle dynamics card of the settings: shown while the wallpaper particles are on. Each slider
 * keeps a local copy of its stored value, so it can move freely while being dragged.
 */
@Composable
fun SettingsParticleDynamicsCard(accentColor: Color) {
	// Every preference read and write in this card goes through the application's single
	// preferences manager.
	val prefs = DornelioApplication.instance.prefsManager
	// While the card is in the composition, each collectAsState keeps a subscription open and
	// recomposes the card whenever its flow emits.
	val particlesEnabled by prefs.customBackgroundParticlesFlow.collectAsState()
	val activeStyle by prefs.wallpaperParticlesStyleFlow.collectAsState()
	val size by prefs.wallpaperParticlesSizeFlow.collectAsState()
	val speed by prefs.wallpaperParticlesSpeedFlow.collectAsState()
	val count by prefs.wallpaperParticlesCountFlow.collectAsState()
	val depth by prefs.wallpaperParallaxDepthFlow.collectAsState()
	// Kept as a State and not unwrapped with by, so the holder's slider callbacks can read the
	// latest value.
	val parallaxEnabled = prefs.wallpaperParallaxEnabledFlow.collectAsState()
	// Has no keys, so the chip list is built once and reused on every recomposition.
	val styles = remember {
		listOf(
			ParticleStyle.DUST to R.string.settings_customization_wallpaper_particles_dust,
			ParticleStyle.SNOW to R.string.settings_customization_wallpaper_particles_snow,
		)
	}
	// A new holder is built on each recomposition. Each remember is keyed by its stored value, so
	// a new value from a flow replaces the slider's state with a fresh one. For example, if size
	// flow emits 1.2, the size slider starts again from 1.2.
	val content = SettingsParticleDynamicsCardVisibleContent(
		styles, activeStyle, accentColor, LocalHapticFeedback.current, prefs,
		remember(size) { mutableFloatStateOf(size) }, remember(speed) { mutableFloatStateOf(speed) },
		remember(count) { mutableIntStateOf(count) }, remember(depth) { mutableFloatStateOf(depth) }, parallaxEnabled,
	)
	val cardShape = LocalCardShape.current
	// The clip, border and padding sit on the AnimatedVisibility itself, so the whole bordered box
	// fades and shrinks as one when particles are switched off.
	AnimatedVisibility(
		visible = particlesEnabled,
		modifier = Modifier.fillMaxWidth().clip(cardShape).border(1.dp, amoledBorder, cardShape).padding(16.dp),
		enter = fadeIn() + expandVertically(),
		exit = fadeOut() + shrinkVertically()
	) {
		// with brings the holder into scope, so its Content extension can be called on the
		// AnimatedVisibilityScope receiver of this lambda.
		with(content) { Content() }
	}
}
