/*
 * Renders a collapsible settings card that edits the app's UI-scale, text-scale,
 * orbital-sphere-scale, home-ring, liquid-glass and card-corner preferences. Each value is read
 * from a StateFlow on the application's prefsManager and written back through that manager's
 * setters. The three scale sliders and the corner-radius slider keep a local copy of their value:
 * while the thumb moves they call the setter with persist = false, and on release they call it
 * again with persist = true. The two switches and the corner-style chips write on every change. A
 * reset button appears only while a proportion setting differs from its default.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.CardCornerStyle
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.LocalCardShape
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.mtprotoAccent
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

import java.util.Locale

import kotlin.math.roundToInt

// Settings card that tunes the UI, text and orbital sphere scales, the home rings and
// liquid glass switches, and the card corner geometry.
@Composable
fun SettingsUiDimensionsCard(
    accentColor: Color = mtprotoAccent,
    onInfoClick: (String) -> Unit
) {
    // Captured once here so the click, release and toggle handlers below share one haptic source;
    // every handler uses TextHandleMove as a light tick.
    val hapticFeedback = LocalHapticFeedback.current
    // The whole card reads and writes through this single manager from the application singleton,
    // so any other screen observing the same flows sees the same values.
    val prefs = DornelioApplication.instance.prefsManager
    // collectAsState() without an initial value is the StateFlow overload, so each of these reads
    // the flow's current value on the first frame and recomposes when it changes.
    val uiScale by prefs.uiScaleFlow.collectAsState()
    val textScale by prefs.textScaleFlow.collectAsState()
    val orbitalSpheresScale by prefs.orbitalSpheresScaleFlow.collectAsState()
    val homeRingsEnabled by prefs.homeRingsEnabledFlow.collectAsState()
    val liquidGlassEnabled by prefs.liquidGlassEnabledFlow.collectAsState()
    val cardCornerStyle by prefs.cardCornerStyleFlow.collectAsState()
    val cardCornerRadiusDp by prefs.cardCornerRadiusDpFlow.collectAsState()
    // rememberSaveable keeps the expanded or collapsed state across configuration changes such as
    // rotation; it starts collapsed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Keying remember on the stored value recreates the slider's local state whenever the flow
    // emits a different value, for example after the reset button. If the persist = false setter
    // also updates the flow during a drag, the key changes to the value just dragged to, so the
    // local copy stays in step with the thumb.
    var sliderUiScale by remember(uiScale) { mutableFloatStateOf(uiScale) }
    var sliderTextScale by remember(textScale) { mutableFloatStateOf(textScale) }
    var sliderOrbitalSpheresScale by remember(orbitalSpheresScale) { mutableFloatStateOf(orbitalSpheresScale) }
    // Same keyed pattern for the corner radius, except the reset handler also assigns this
    // variable directly before persisting 16f.
    var sliderCornerRadiusDp by remember(cardCornerRadiusDp) { mutableFloatStateOf(cardCornerRadiusDp) }

    // Compares stored values, not the slider copies, using exact float equality against the
    // defaults: all three scales at 1.0, ROUNDED, and a 16 dp radius. Because the sliders are
    // continuous, dragging back near 1.0 and releasing at something like 1.003 still counts as
    // changed, so the reset button stays visible. The home-ring and liquid-glass switches are not
    // part of this check.
    val hasDefaultProportions = remember(uiScale, textScale, orbitalSpheresScale, cardCornerStyle, cardCornerRadiusDp) {
        uiScale == 1.0f &&
        textScale == 1.0f &&
        orbitalSpheresScale == 1.0f &&
        cardCornerStyle == CardCornerStyle.ROUNDED &&
        cardCornerRadiusDp == 16f
    }

    // The outer card clips and borders itself with the shape supplied through the LocalCardShape
    // composition local, not a fixed shape.
    val cardShape = LocalCardShape.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Color.Transparent)
            .border(1.dp, amoledBorder, cardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The header row places the icon and title group at the start and the collapse button at
        // the end via SpaceBetween.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f, fill = false) lets the title group shrink when space is tight, so the
            // collapse button on the right keeps its full size.
            Row(
                modifier = Modifier.weight(1f, fill = false),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                    // Decorative 36 dp tile with a 10 dp rounded border around the expand icon.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Transparent)
                            .border(1.dp, amoledBorder, RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                    DornelioIcon(R.drawable.ic_expand, modifier = Modifier.size(18.dp), tint = accentColor)
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.settings_customization_dimensions_title),
                        color = textWhite,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A small 18 dp circular hit target for the info icon; clipping to CircleShape
                    // before clickable keeps the press ripple round.
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .springPress()
                            .clickable {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                // The card only reports the key "dimensions_info"; the caller
                                // passed in as onInfoClick decides what to show.
                                onInfoClick("dimensions_info")
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        DornelioIcon(R.drawable.ic_info_circle, modifier = Modifier.size(14.dp), tint = textMuted)
                    }
                }
            }

            // Toggling flips the saveable expanded flag, which drives the AnimatedVisibility
            // below.
            SettingsCollapseButton(
                expanded = expanded,
                onToggle = { expanded = !expanded },
                accentColor = accentColor
            )
        }

        // The body fades and expands in, then fades and shrinks out; it is not composed at all
        // while collapsed.
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            Column(
                modifier = Modifier.padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    text = stringResource(R.string.settings_customization_dimensions_desc),
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )

                // Each slider previews its value while dragging and persists it once the drag ends.
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Label column on the left, live numeric readout on the right.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                text = stringResource(R.string.settings_customization_ui_scale),
                                color = textWhite,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                text = stringResource(R.string.settings_customization_ui_scale_desc),
                                color = textMuted,
                                fontSize = 11.sp
                            )
                        }
                        // Locale.US fixes the decimal point regardless of device language, and
                        // %.2f gives two decimals, so 0.8 shows as "0.80x" and 1.25 as "1.25x". It
                        // reads the slider copy, so it updates during a drag.
                        Text(
                            text = String.format(Locale.US, "%.2fx", sliderUiScale),
                            color = accentColor,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }

                    // steps = 0 makes the slider continuous across 0.8 to 1.25. The persist =
                    // false call on every move gives a live preview, and onValueChangeFinished
                    // persists the last local value once, so storage is written once per gesture
                    // rather than per frame.
                    Slider(
                        value = sliderUiScale,
                        onValueChange = {
                            sliderUiScale = it
                            prefs.setUiScale(it, persist = false)
                        },
                        valueRange = 0.8f..1.25f,
                        steps = 0,
                        onValueChangeFinished = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            prefs.setUiScale(sliderUiScale, persist = true)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = SliderDefaults.colors(
                            thumbColor = accentColor,
                            activeTrackColor = accentColor,
                            inactiveTrackColor = amoledBorder
                        )
                    )
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                text = stringResource(R.string.settings_customization_text_scale),
                                color = textWhite,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                text = stringResource(R.string.settings_customization_text_scale_desc),
                                color = textMuted,
                                fontSize = 11.sp
                            )
                        }
                        // Same Locale.US two-decimal readout for text scale; for example, 1.3
                        // renders as "1.30x".
                        Text(
                            text = String.format(Locale.US, "%.2fx", sliderTextScale),
                            color = accentColor,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }

                    // Continuous text-scale slider over 0.8 to 1.3, using the same
                    // preview-then-persist sequence as the UI-scale slider; the default 1.0 lies
                    // inside the range.
                    Slider(
                        value = sliderTextScale,
                        onValueChange = {
                            sliderTextScale = it
                            prefs.setTextScale(it, persist = false)
                        },
                        valueRange = 0.8f..1.3f,
                        steps = 0,
                        onValueChangeFinished = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            prefs.setTextScale(sliderTextScale, persist = true)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = SliderDefaults.colors(
                            thumbColor = accentColor,
                            activeTrackColor = accentColor,
                            inactiveTrackColor = amoledBorder
                        )
                    )
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                text = stringResource(R.string.settings_customization_orbital_spheres_scale),
                                color = textWhite,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                text = stringResource(R.string.settings_customization_orbital_spheres_scale_desc),
                                color = textMuted,
                                fontSize = 11.sp
                            )
                        }
                        // Readout for the orbital-sphere scale; for example, 0.7 renders as
                        // "0.70x".
                        Text(
                            text = String.format(Locale.US, "%.2fx", sliderOrbitalSpheresScale),
                            color = accentColor,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }

                    // This slider has the widest range, 0.7 to 1.3, and otherwise follows the same
                    // preview-on-move, persist-on-release sequence.
                    Slider(
                        value = sliderOrbitalSpheresScale,
                        onValueChange = {
                            sliderOrbitalSpheresScale = it
                            prefs.setOrbitalSpheresScale(it, persist = false)
                        },
                        valueRange = 0.7f..1.3f,
                        steps = 0,
                        onValueChangeFinished = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            prefs.setOrbitalSpheresScale(sliderOrbitalSpheresScale, persist = true)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = SliderDefaults.colors(
                            thumbColor = accentColor,
                            activeTrackColor = accentColor,
                            inactiveTrackColor = amoledBorder
                        )
                    )
                }

                // Bordered row with a 12 dp corner that holds the home-rings toggle, with text on
                // the left and a switch on the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Transparent)
                        .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f, fill = false) lets the two-line description wrap instead of
                    // pushing the switch out of the row.
                    Column(modifier = Modifier.weight(1f, fill = false)) {
                        Text(
                            text = stringResource(R.string.settings_customization_home_rings),
                            color = textWhite,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = stringResource(R.string.settings_customization_home_rings_desc),
                            color = textMuted,
                            fontSize = 11.sp,
                            lineHeight = 14.sp
                        )
                    }
                    // The switch is bound straight to the stored flow value with no local copy, so
                    // it only changes position once the flow reflects setHomeRingsEnabled.
                    InertialSpringSwitch(
                        checked = homeRingsEnabled,
                        onCheckedChange = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            prefs.setHomeRingsEnabled(it)
                        },
                        accentColor = accentColor
                    )
                }

                Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.Transparent)
                            .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                    // Besides the shrinkable weight, end padding of 12 dp keeps the longer
                    // liquid-glass description from running up against the switch.
                    Column(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .padding(end = 12.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.settings_customization_liquid_glass_title),
                            color = textWhite,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = stringResource(R.string.settings_customization_liquid_glass_desc),
                            color = textMuted,
                            fontSize = 11.sp,
                            lineHeight = 14.sp
                        )
                    }
                    // Same direct binding as the home-rings switch: a tick of haptics, then the
                    // setter with the new boolean.
                    InertialSpringSwitch(
                        checked = liquidGlassEnabled,
                        onCheckedChange = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            prefs.setLiquidGlassEnabled(it)
                        },
                        accentColor = accentColor
                    )
                }

                // Corner geometry section: a heading, a row of three style chips, and a radius
                // slider that exists only for the rounded style.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Column {
                        Text(
                            text = stringResource(R.string.settings_customization_corner_geometry_title),
                            color = textWhite,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = stringResource(R.string.settings_customization_corner_geometry_desc),
                            color = textMuted,
                            fontSize = 11.sp
                        )
                    }

                    // The chips share the row equally through weight(1f); Alignment.Top keeps them
                    // top-aligned if one label wraps to more lines.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each pair links a CardCornerStyle to its label resource. The list order
                        // fixes the chip order and also the call order of the animateColorAsState
                        // calls inside the loop, which is what keeps each chip's animation state
                        // attached to the same chip across recompositions.
                        listOf(
                            CardCornerStyle.ROUNDED to R.string.settings_customization_corner_style_rounded,
                            CardCornerStyle.SHARP to R.string.settings_customization_corner_style_sharp,
                            CardCornerStyle.CYBER_CHISEL to R.string.settings_customization_corner_style_chisel
                        ).forEach { (style, labelRes) ->
                            val selected = cardCornerStyle == style
                            // Animates the border colour between accent and the neutral border
                            // colour when the selection moves, so the old and new chips cross-fade
                            // instead of switching instantly.
                            val borderColor by animateColorAsState(
                                targetValue = if (selected) accentColor else amoledBorder,
                                label = "corner_style_border"
                            )
                            val labelColor by animateColorAsState(
                                targetValue = if (selected) textWhite else textMuted,
                                label = "corner_style_text"
                            )
                            // The chip previews its own geometry. Because this when is used as a
                            // value over an enum, it must cover every constant, so adding a
                            // CardCornerStyle means adding a branch here as well as a pair in the
                            // list above.
                            val shape = remember(style) {
                                when (style) {
                                    CardCornerStyle.ROUNDED -> RoundedCornerShape(10.dp)
                                    CardCornerStyle.SHARP -> RoundedCornerShape(2.dp)
                                    CardCornerStyle.CYBER_CHISEL -> CutCornerShape(8.dp)
                                }
                            }
                            // Clipping before springPress keeps the press feedback inside the
                            // chip's own shape, including the cut corners of the chisel chip.
                            // Selecting a chip writes the style straight to prefs; there is no
                            // separate persist step as there is for the sliders.
                            Surface(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(shape)
                                    .springPress(onClick = {
                                        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        prefs.setCardCornerStyle(style)
                                    }),
                                shape = shape,
                                color = if (selected) accentColor.copy(alpha = 0.12f) else Color.Transparent,
                                border = BorderStroke(1.dp, borderColor)
                            ) {
                                // Centres the label across the full chip width with 10 dp of
                                // vertical padding.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Selected chips use a bold label; the others use medium
                                    // weight.
                                    Text(
                                        text = stringResource(labelRes),
                                        color = labelColor,
                                        fontSize = 11.sp,
                                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                                    )
                                }
                            }
                        }
                    }

                    // Keyed on the stored style, not on a local choice, so the radius slider
                    // collapses as soon as SHARP or CYBER_CHISEL is stored and returns when
                    // ROUNDED is stored again.
                    AnimatedVisibility(
                        visible = cardCornerStyle == CardCornerStyle.ROUNDED,
                        enter = fadeIn() + expandVertically(),
                        exit = fadeOut() + shrinkVertically()
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Reuses the rounded-style label as the caption for the radius
                                // control.
                                Text(
                                    text = stringResource(R.string.settings_customization_corner_style_rounded),
                                    color = textMuted,
                                    fontSize = 11.sp
                                )
                                // roundToInt shows whole dp even though the slider is continuous;
                                // for example, a thumb at 15.6 reads "16 dp" while the stored
                                // value stays 15.6.
                                Text(
                                    text = "${sliderCornerRadiusDp.roundToInt()} dp",
                                    color = accentColor,
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                            // Continuous radius slider over 6 to 24 dp; the default of 16 that the
                            // reset button restores sits inside this range. It uses the same
                            // preview-on-move, persist-on-release sequence as the scale sliders.
                            Slider(
                                value = sliderCornerRadiusDp,
                                onValueChange = {
                                    sliderCornerRadiusDp = it
                                    prefs.setCardCornerRadiusDp(it, persist = false)
                                },
                                valueRange = 6f..24f,
                                steps = 0,
                                onValueChangeFinished = {
                                    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    prefs.setCardCornerRadiusDp(sliderCornerRadiusDp, persist = true)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = SliderDefaults.colors(
                                    thumbColor = accentColor,
                                    activeTrackColor = accentColor,
                                    inactiveTrackColor = amoledBorder
                                )
                            )
                        }
                    }
                }

                // Shown only while some proportion differs from its default; restores the defaults.
                AnimatedVisibility(
                    visible = !hasDefaultProportions,
                    enter = androidx.compose.animation.expandVertically(animationSpec = androidx.compose.animation.core.tween(240)) +
                        androidx.compose.animation.fadeIn(animationSpec = androidx.compose.animation.core.tween(220)),
                    exit = androidx.compose.animation.shrinkVertically(animationSpec = androidx.compose.animation.core.tween(180)) +
                        androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(160))
                ) {
                    // Reset writes each default with persist = true, in this order: the three
                    // scales at 1, the ROUNDED style, then a 16 dp radius. The scale sliders pick
                    // up the new values through their remember keys once the flows emit. The
                    // radius copy is also assigned 16 directly so its readout shows 16 dp at once.
                    // The home-ring and liquid-glass switches are left as they are.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                            .springPress(onClick = {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                prefs.setUiScale(1f, persist = true)
                                prefs.setTextScale(1f, persist = true)
                                prefs.setOrbitalSpheresScale(1f, persist = true)
                                prefs.setCardCornerStyle(CardCornerStyle.ROUNDED)
                                sliderCornerRadiusDp = 16f
                                prefs.setCardCornerRadiusDp(16f, persist = true)
                            })
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The button's label is muted and semi-bold, in the style of a secondary
                        // action rather than the accent colour.
                        Text(
                            text = stringResource(R.string.settings_customization_reset_dimensions),
                            color = textMuted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}
