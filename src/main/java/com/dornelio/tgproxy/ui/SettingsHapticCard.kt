/*
 * Renders a settings card that shows the current haptic feedback state and, when expanded, lets
 * the user mute vibration or pick a haptic profile. The card reads the selected profile and the
 * vibration-disabled flag from the application's preference manager as Compose state. Writes go
 * back through that manager, so the card redraws from the flows rather than from local copies. The
 * collapsed header shows an icon and a one-line status. The expanded body adds a description, a
 * mute switch and the profile list, and the list is hidden while vibration is muted.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.LocalCardShape
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.mtprotoAccent
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * accentColor's default acts as a marker meaning the theme's protocol color should be used, and
 * onInfoClick receives a string key naming which help topic to open.
 */
@Composable
fun SettingsHapticCard(
    accentColor: Color = mtprotoAccent,
    onInfoClick: (String) -> Unit
) {
    val context = LocalContext.current
    // Preferences come from the application singleton, so this card shares state with any other
    // screen reading the same manager.
    val app = DornelioApplication.instance
    val prefs = app.prefsManager
    // collectAsState without an initial value is the StateFlow extension, so the first frame
    // already has the stored values and each later emission triggers recomposition.
    val currentProfile by prefs.hapticProfileFlow.collectAsState()
    val vibMuted by prefs.vibrationDisabledFlow.collectAsState()

    val dynamicAccent = LocalProtocolColors.current.primary
    // The check compares values, so a caller who explicitly passes mtprotoAccent also gets the
    // theme's primary color; only a different color, such as Color.Red, is used as given.
    val resolvedAccent = if (accentColor == mtprotoAccent) dynamicAccent else accentColor

    // The icon choice and the tint follow this combined result, while the status text and the
    // switch-row border follow vibMuted alone.
    val isActive = !com.dornelio.tgproxy.service.HapticProfile.isVibrationMuted(vibMuted, currentProfile)
    val cardShape = LocalCardShape.current

    // The expanded flag survives configuration changes such as rotation and starts collapsed.
    var isExpanded by rememberSaveable { mutableStateOf(false) }

    // This is built once per entry into composition with no key, and its order is the order handed
    // to HapticProfileList. Each pair links a profile to its label resource.
    val profiles = remember {
        listOf(
            com.dornelio.tgproxy.service.HapticProfile.MECHANICAL_CLICK to R.string.settings_customization_haptic_mechanical,
            com.dornelio.tgproxy.service.HapticProfile.SUBBASS_PULSE to R.string.settings_customization_haptic_subbass,
            com.dornelio.tgproxy.service.HapticProfile.CYBERNETIC_DOUBLE_TICK to R.string.settings_customization_haptic_double_tick,
            com.dornelio.tgproxy.service.HapticProfile.STEALTH to R.string.settings_customization_haptic_stealth
        )
    }

    // The label is recomputed only when the profile changes. A profile missing from the list falls
    // back to the mechanical label rather than failing.
    val currentProfileLabelRes = remember(currentProfile) {
        profiles.find { it.first == currentProfile }?.second ?: R.string.settings_customization_haptic_mechanical
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Color.Transparent)
            .border(1.dp, amoledBorder, cardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight with fill = false lets this group shrink when space is short without
            // stretching, leaving room for the collapse button on the right.
            Row(
                modifier = Modifier.weight(1f, fill = false),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.Transparent)
                        .border(1.dp, amoledBorder, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is swapped as well as recolored, so the inactive state stays
                    // visible even when the accent and the muted gray are close.
                    DornelioIcon(
                        id = if (isActive) R.drawable.ic_vibrate else R.drawable.ic_vibrate_off,
                        modifier = Modifier.size(18.dp),
                        contentDescription = null,
                        tint = if (isActive) resolvedAccent else textMuted
                    )
                }
                Column {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.settings_customization_haptic_title),
                            color = textWhite,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .springPress()
                                .clickable {
                                    // A tap haptic plays before the callback fires.
                                    HapticHelper.performTapClick(context)
                                    // The callback receives this fixed key, so the receiver must
                                    // recognize "haptic_profiles_info" to show the matching text.
                                    onInfoClick("haptic_profiles_info")
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            DornelioIcon(
                                id = R.drawable.ic_info_circle,
                                modifier = Modifier.size(14.dp),
                                contentDescription = null,
                                tint = textMuted
                            )
                        }
                    }
                    // The status line shows only while collapsed, because the expanded body
                    // already shows the same information in detail. When muted, it shows the
                    // disabled text whatever profile is stored.
                    if (!isExpanded) {
                        Text(
                            text = if (vibMuted) {
                                stringResource(R.string.settings_vibration_disabled_status)
                            } else {
                                stringResource(currentProfileLabelRes)
                            },
                            color = if (isActive) resolvedAccent else textMuted,
                            fontSize = 11.5.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
            }
            // The toggle flips the saveable flag, which drives both this button's state and the
            // AnimatedVisibility below.
            SettingsCollapseButton(isExpanded, { isExpanded = !isExpanded }, resolvedAccent)
        }

        AnimatedVisibility(
            visible = isExpanded,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            Column(
                modifier = Modifier.padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = stringResource(R.string.settings_customization_haptic_desc),
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )

                // While muted, the border switches to the accent at 65% alpha, marking the mute
                // row as the active setting.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Transparent)
                        .border(
                            1.dp,
                            if (vibMuted) resolvedAccent.copy(alpha = 0.65f) else amoledBorder,
                            RoundedCornerShape(12.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = stringResource(R.string.settings_disable_vibration_title),
                            color = textWhite,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = stringResource(R.string.settings_disable_vibration_desc),
                            color = textMuted,
                            fontSize = 11.sp,
                            lineHeight = 15.sp
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    // checked comes straight from the preference flow. A toggle only calls
                    // setVibrationDisabled, and the switch moves once the flow emits the new
                    // value.
                    InertialSpringSwitch(
                        checked = vibMuted,
                        onCheckedChange = { enabled -> prefs.setVibrationDisabled(enabled) },
                        accentColor = resolvedAccent
                    )
                }

                // The profile list leaves the layout while muted. Entry runs 240 ms for the expand
                // and 220 ms for the fade, and exit runs 180 ms for the shrink and 160 ms for the
                // fade, so collapsing feels quicker than opening.
                AnimatedVisibility(
                    visible = !vibMuted,
                    enter = expandVertically(
                        animationSpec = tween(durationMillis = 240)
                    ) + fadeIn(animationSpec = tween(220)),
                    exit = shrinkVertically(
                        animationSpec = tween(durationMillis = 180)
                    ) + fadeOut(animationSpec = tween(160))
                ) {
                    // The same profiles list, accent, prefs and context are passed down, so labels
                    // and ordering match the collapsed status line.
                    HapticProfileList(
                        profiles = profiles,
                        resolvedAccent = resolvedAccent,
                        currentProfile = currentProfile,
                        prefs = prefs,
                        context = context
                    )
                }
            }
        }
    }
}
