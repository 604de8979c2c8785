/*
 * Renders a collapsible settings card where the user picks, per protocol tab (mtproto, socks5,
 * vpn), which symbol the central connect button shows, and sets its scale, stroke width and glow.
 * Stored values come in as preference flows collected into state, and every control writes back
 * through a preferences setter, so a change shows up by the flow emitting again rather than by the
 * card editing its own copy. Expansion, the selected tab and the simulated connection state use
 * rememberSaveable and survive configuration changes. The slider values and the path text buffer
 * use remember keyed on their stored sources, so they reset whenever the store or the tab changes.
 * A live preview feeds all of this into CentralButtonView, and two small helpers supply the preset
 * title and the header glyph.
 */
package com.dornelio.tgproxy.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.ui.icon.CentralButtonPresets
import com.dornelio.tgproxy.ui.icon.CentralButtonView
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.icon.SvgPathDataParser
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.mtprotoAccent
import com.dornelio.tgproxy.ui.theme.Socks5Accent
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.ui.theme.ThemeAccentMode
import com.dornelio.tgproxy.ui.theme.VpnAccent
import com.dornelio.tgproxy.ui.theme.rememberAnimatedProtocolColors
import com.dornelio.tgproxy.ui.theme.springPress
import kotlin.math.roundToInt

/**
 * Builds the whole card. A null accentColor makes every tab use its protocol's own accent whatever
 * the theme mode. onInfoClick receives "buttons_info" from the header icon and "custom_icon_info"
 * from the custom-path section. onOpenAiChat receives the localized prompt text, which is also
 * what the copy button puts on the clipboard.
 */
@Composable
fun SettingsCentralButtonsCard(
    accentColor: Color? = null,
    onInfoClick: (String) -> Unit,
    onOpenAiChat: (String) -> Unit
) {
    // The context is used for the clipboard service and by getPresetDisplayName to resolve preset
    // titles.
    val context = LocalContext.current
    // One haptic handle serves every tap here. Most taps use TextHandleMove; the preview button
    // uses LongPress.
    val haptic = LocalHapticFeedback.current
    // Every read and write in this card goes through this single preferences manager from the
    // application instance.
    val preferences = DornelioApplication.instance.prefsManager
    // The service is cast without a check. It is only used when the copy-prompt button is tapped.
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    // Per-protocol symbol presets + pasted custom SVG path data
    val mtprotoPreset by preferences.centralButtonIconMtprotoFlow.collectAsState()
    // Each protocol keeps its own stored preset id, and the selected tab picks one of these three
    // below.
    val socks5Preset by preferences.centralButtonIconSocks5Flow.collectAsState()
    val vpnPreset by preferences.centralButtonIconVpnFlow.collectAsState()

    // Pasted path code is also stored per protocol. It is read for the active tab and for the text
    // buffer's initial value.
    val mtprotoCustomCode by preferences.customIconCodeMtprotoFlow.collectAsState()
    val socks5CustomCode by preferences.customIconCodeSocks5Flow.collectAsState()
    val vpnCustomCode by preferences.customIconCodeVpnFlow.collectAsState()

    // Scale, stroke width and glow each have one stored value shared by all tabs, so changing them
    // on one tab changes the button for every protocol.
    val centralButtonScale by preferences.centralButtonScaleFlow.collectAsState()
    val strokeWidth by preferences.centralButtonStrokeWidthFlow.collectAsState()
    val centralButtonGlowIntensity by preferences.centralButtonGlowIntensityFlow.collectAsState()

    // Local slider values, reset whenever the stored value changes
    val currentScaleValue = centralButtonScale
    // Keyed on the stored scale, so each new emission from the flow replaces this local state with
    // the stored value. During a drag the local value updates first, and the preview and
    // percentage label read it, so they follow the thumb without waiting for the store.
    var sliderScaleValue = remember(currentScaleValue) { mutableFloatStateOf(currentScaleValue) }

    val currentGlowValue = centralButtonGlowIntensity
    // Same scheme as the scale: a local glow value that the preview and label read, recreated
    // whenever the stored glow intensity changes.
    var sliderGlowValue = remember(currentGlowValue) { mutableFloatStateOf(currentGlowValue) }

    // Persistent UI collapsed state for settings sub-card
    var isExpanded by rememberSaveable { mutableStateOf(false) }

    // Currently selected protocol tab
    val selectedProtocolState = rememberSaveable { mutableStateOf("mtproto") }
    // The delegate reads and writes through selectedProtocolState. The same MutableState object is
    // handed to ClearCodeButtonContent further down, so both places share one tab value.
    var selectedProtocol by selectedProtocolState

    // Preview connection state used to simulate the button active animations
    var previewProxyState by rememberSaveable { mutableStateOf(ProxyUiState.CONNECTED) }

    // Picks the stored preset for the selected tab. Any id other than the three tab ids falls back
    // to the MTProto preset.
    val activePresetId = when (selectedProtocol) {
        "mtproto" -> mtprotoPreset
        "socks5" -> socks5Preset
        "vpn" -> vpnPreset
        else -> mtprotoPreset
    }

    // Same choice for the stored custom path code, with the same MTProto fallback.
    val activeCustomCode = when (selectedProtocol) {
        "mtproto" -> mtprotoCustomCode
        "socks5" -> socks5CustomCode
        "vpn" -> vpnCustomCode
        else -> mtprotoCustomCode
    }

    // Dynamic input buffer for path code
    val codeInputState = remember(selectedProtocol, activeCustomCode) { mutableStateOf(activeCustomCode) }
    // The buffer is recreated when the tab or the stored code changes. For example, if "M0 0L10
    // 10" is typed on mtproto and the user switches to socks5 without applying, the text is
    // dropped and socks5's stored code is loaded. After a successful apply the stored code emits,
    // and the buffer reloads with the saved string.
    var codeInputBuffer by codeInputState

    // Whether the AI prompt was copied
    var isPromptCopied by remember { mutableStateOf(false) }

    // The theme mode decides whether the passed accent is used at all, and how tab colours are
    // chosen below.
    val currentThemeMode by preferences.themeAccentModeFlow.collectAsState()
    val customAccent = accentColor

    // The fixed theme accent for the selected tab, used when no custom accent applies.
    val perProtocolAccent = when (selectedProtocol) {
        "mtproto" -> mtprotoAccent
        "socks5" -> Socks5Accent
        "vpn" -> VpnAccent
        else -> mtprotoAccent
    }
    // The key uses currentThemeMode, the same value the block reads. The result follows theme
    // mode, the passed accent and the selected tab.
    val activeThemeAccent = remember(currentThemeMode, customAccent, perProtocolAccent) {
        // For example, with PROTOCOL_DEFAULT on the vpn tab the result is VpnAccent even when
        // accentColor is set. With any other mode and a non-null accentColor, that colour is used
        // on every tab. With a null accentColor it falls back to the tab's accent.
        if (currentThemeMode == ThemeAccentMode.PROTOCOL_DEFAULT || customAccent == null) perProtocolAccent else customAccent
    }

    // Standard list of symbol preset chips per protocol tab
    val availablePresets = remember(selectedProtocol) {
        // The preset list is recomputed only when the tab changes, not on every recomposition.
        CentralButtonPresets.getPresetsForProtocol(selectedProtocol)
    }

    // Recomputed on every edit of the buffer.
    val isValid = remember(codeInputBuffer) {
        // A blank buffer counts as invalid without calling the parser. Anything else gets the
        // parser's verdict.
        if (codeInputBuffer.isBlank()) false else SvgPathDataParser.validatePathData(codeInputBuffer)
    }

    // Outer card frame. Its header is always visible, and everything else sits in the animated
    // block below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.Transparent)
            .border(1.dp, amoledBorder, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Expand / collapse header container
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Tapping anywhere on the glyph or title flips expansion with a haptic tick. weight
            // with fill = false lets the row take only the width it needs, which leaves room for
            // the collapse button at the end.
            Row(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .springPress(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            isExpanded = !isExpanded
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Card glyph in the header
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.Transparent)
                        .border(1.dp, amoledBorder, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The glyph follows the same accent as the rest of the card, so it changes
                    // colour with the tab and the theme mode.
                    CentralButtonsGlyph(
                        accentRgb = activeThemeAccent,
                        modifier = Modifier.size(20.dp)
                    )
                }

                // Title with info icon
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The card title. It is fixed and does not depend on the tab.
                    Text(
                        text = stringResource(R.string.settings_customization_buttons_title),
                        color = textWhite,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // This info target sits inside the header row that toggles expansion. Its own
                    // clickable passes "buttons_info" to onInfoClick.
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .springPress()
                            .clickable(
                                onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    onInfoClick("buttons_info")
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The info icon is tinted muted and has no content description.
                        DornelioIcon(
                            id = R.drawable.ic_info_circle,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = textMuted
                        )
                    }
                }
            }

            // Flips the same isExpanded as the header tap, but without a haptic call of its own
            // here.
            SettingsCollapseButton(
                expanded = isExpanded,
                onToggle = {
                    isExpanded = !isExpanded
                },
                accentColor = activeThemeAccent
            )
        }

        // Expands over 260 ms while fading in over 240 ms, and collapses over 200 ms while fading
        // out over 180 ms. The section below is composed only while it is visible.
        AnimatedVisibility(
            visible = isExpanded,
            enter = expandVertically(animationSpec = tween(260)) + fadeIn(animationSpec = tween(240)),
            exit = shrinkVertically(animationSpec = tween(200)) + fadeOut(animationSpec = tween(180))
        ) {
            // Holds everything shown only when the card is expanded, spaced 14 dp apart.
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The muted description text shown under the header when the card is expanded.
                Text(
                    text = stringResource(R.string.settings_customization_buttons_desc),
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )

                // Protocol selection tabs
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Transparent)
                        .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The ids must match the strings used in the when branches above. Tapping a
                    // tab sets selectedProtocol, which re-keys the preset list and the text buffer
                    // and changes the stored values the preview reads.
                    listOf(
                        "mtproto" to stringResource(R.string.settings_customization_buttons_tab_mtproto),
                        "socks5" to stringResource(R.string.settings_customization_buttons_tab_socks5),
                        "vpn" to stringResource(R.string.settings_customization_buttons_tab_vpn)
                    ).forEach { (tabId, tabTitle) ->
                        val isSelected = selectedProtocol == tabId
                        // In PROTOCOL_DEFAULT mode each tab uses its own protocol accent.
                        // Otherwise every tab uses activeThemeAccent. Only the selected tab shows
                        // the colour, as a 12% tint and a border.
                        val tabColor = when {
                            currentThemeMode == ThemeAccentMode.PROTOCOL_DEFAULT ->
                                when (tabId) {
                                    "mtproto" -> mtprotoAccent
                                    "socks5" -> Socks5Accent
                                    "vpn" -> VpnAccent
                                    else -> mtprotoAccent
                                }
                            else -> activeThemeAccent
                        }

                        // Each tab takes weight 1f, so the three tabs split the row width equally.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(9.dp))
                                .background(if (isSelected) tabColor.copy(alpha = 0.12f) else Color.Transparent)
                                .border(1.dp, if (isSelected) tabColor else Color.Transparent, RoundedCornerShape(9.dp))
                                .springPress(
                                    onClick = {
                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        selectedProtocol = tabId
                                    }
                                )
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The selected tab's label is bold in its tab colour. The others are
                            // medium weight and muted.
                            Text(
                                text = tabTitle,
                                color = if (isSelected) tabColor else textMuted,
                                fontSize = 12.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                    }
                }

                // Live preview
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.Black.copy(alpha = 0.35f))
                        .border(1.dp, amoledBorder, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Preview header
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The fixed heading of the preview panel, in muted bold text with wide
                        // letter spacing.
                        Text(
                            text = stringResource(R.string.settings_customization_buttons_preview_title),
                            color = textMuted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )

                        // Shows the title of the stored preset for this tab, or the raw id when
                        // that protocol's preset list has no entry with that id.
                        Text(
                            text = getPresetDisplayName(context, selectedProtocol, activePresetId),
                            color = activeThemeAccent,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    // Protocol colors for the live preview
                    val testAnimatedColors = rememberAnimatedProtocolColors(
                        protocol =
                            if (selectedProtocol == "socks5") ProxyMode.SOCKS5
                            else ProxyMode.MTPROTO,
                        isSocks5 = selectedProtocol == "socks5",
                        isVpn = selectedProtocol == "vpn"
                    )

                    // Tapping the preview cycles through the connection states
                    Box(
                        modifier = Modifier
                            .size(96.dp)
                            .clip(CircleShape)
                            .background(Color.Transparent)
                            .border(1.dp, activeThemeAccent.copy(alpha=0.35f), CircleShape)
                            .springPress(
                                onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    previewProxyState = when (previewProxyState) {
                                        // A tap cycles DISCONNECTED → CONNECTING → CONNECTED →
                                        // DISCONNECTED. Any other state jumps straight to
                                        // CONNECTED.
                                        ProxyUiState.DISCONNECTED -> ProxyUiState.CONNECTING
                                        // Second step of the cycle: a connecting preview moves on
                                        // to connected.
                                        ProxyUiState.CONNECTING -> ProxyUiState.CONNECTED
                                        // The last step wraps back to DISCONNECTED, so three taps
                                        // return to the starting state.
                                        ProxyUiState.CONNECTED -> ProxyUiState.DISCONNECTED
                                        else -> ProxyUiState.CONNECTED
                                    }
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The preview uses the stored preset and stored custom code, not the
                        // unsaved text buffer, so a typed path appears here only after Apply.
                        // Scale and glow come from the local slider state and follow a drag live,
                        // while stroke width comes from the stored flow. The colours come from
                        // rememberAnimatedProtocolColors, which is given SOCKS5 only on the socks5
                        // tab; the vpn and mtproto tabs both pass MTPROTO, with isVpn telling vpn
                        // apart.
                        CentralButtonView(
                            protocol = selectedProtocol,
                            presetId = activePresetId,
                            customCode = activeCustomCode,
                            state = previewProxyState,
                            isSocks5 = selectedProtocol == "socks5",
                            customColors = testAnimatedColors,
                            scaleFactor = sliderScaleValue.floatValue,
                            strokeWidthDp = strokeWidth,
                            glowIntensity = sliderGlowValue.floatValue,
                            modifier = Modifier.size(56.dp)
                        )
                    }

                    // Preview states toggle row
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // These chips set the preview state directly, as an alternative to cycling
                        // it by tapping the button.
                        listOf(
                            ProxyUiState.DISCONNECTED to stringResource(R.string.settings_customization_buttons_state_idle),
                            ProxyUiState.CONNECTING to stringResource(R.string.settings_customization_buttons_state_connecting),
                            ProxyUiState.CONNECTED to stringResource(R.string.settings_customization_buttons_state_connected)
                        ).forEach { (st, label) ->
                            val isStSelected = previewProxyState == st
                            // The chip for the current preview state gets a 12% accent fill and an
                            // 80% accent border. The others keep the plain card border.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(if (isStSelected) activeThemeAccent.copy(alpha=0.12f) else Color.Transparent)
                                    .border(1.dp, if (isStSelected) activeThemeAccent.copy(alpha=0.8f) else amoledBorder, RoundedCornerShape(6.dp))
                                    .springPress(
                                        onClick = {
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                            previewProxyState = st
                                        }
                                    )
                                    .padding(horizontal = 10.dp, vertical = 4.dp)
                            ) {
                                // The label is bold in the accent colour for the current state,
                                // and muted otherwise.
                                Text(
                                    text = label,
                                    color = if (isStSelected) activeThemeAccent else textMuted,
                                    fontSize = 10.5.sp,
                                    fontWeight = if (isStSelected) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }

                // Presets chips selection row
                Text(
                    text = stringResource(R.string.settings_customization_buttons_presets_title),
                    color = textWhite,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )

                // Scrolls sideways, so a tab with many presets does not have to fit the card
                // width.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A tap stores the preset id for the selected protocol only. The highlight
                    // compares against activePresetId, so it moves only once the preference flow
                    // emits the new id.
                    availablePresets.forEach { preset ->
                        val isPresetSelected = activePresetId == preset.id
                        // The selected preset chip gets the tinted fill and an accent border.
                        // Unselected chips keep the plain card border.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (isPresetSelected) activeThemeAccent.copy(alpha=0.12f) else Color.Transparent)
                                .border(1.dp, if (isPresetSelected) activeThemeAccent else amoledBorder, RoundedCornerShape(10.dp))
                                .springPress(
                                    onClick = {
                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        preferences.setCentralButtonIcon(selectedProtocol, preset.id)
                                    }
                                )
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            // The chip title comes from the preset's string resource and is bold
                            // in the accent colour when selected.
                            Text(
                                text = stringResource(preset.titleRes),
                                color = if (isPresetSelected) activeThemeAccent else textWhite,
                                fontSize = 12.sp,
                                fontWeight = if (isPresetSelected) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                    }
                }

                // Geometry section: scale, stroke width and glow
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.Black.copy(alpha = 0.25f))
                        .border(1.dp, amoledBorder, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Heading for the group of shared controls (scale, stroke width and glow),
                    // which apply to every tab.
                    Text(
                        text = stringResource(R.string.settings_customization_buttons_geometry_title),
                        color = textWhite,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Scale slider
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Label on the left, live percentage on the right.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The muted label for the scale control.
                            Text(
                                text = stringResource(R.string.settings_customization_buttons_scale_title),
                                color = textMuted,
                                fontSize = 11.5.sp
                            )

                            // Shows the local value times 100, rounded. For example, 0.85 shows as
                            // "85%", and the range 0.7 to 1.3 spans 70% to 130%.
                            Text(
                                text = "${(sliderScaleValue.floatValue * 100).roundToInt()}%",
                                color = activeThemeAccent,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // Every drag step updates the local value and calls setCentralButtonScale
                        // with false. When the drag ends, one more call passes the final value
                        // with true, together with a haptic tick. Values stay between 0.7 and 1.3.
                        Slider(
                            value = sliderScaleValue.floatValue,
                            onValueChange = {
                                sliderScaleValue.floatValue = it
                                preferences.setCentralButtonScale(it, false)
                            },
                            valueRange = 0.7f..1.3f,
                            onValueChangeFinished = {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                preferences.setCentralButtonScale(sliderScaleValue.floatValue, true)
                            },
                            colors = SliderDefaults.colors(
                                thumbColor = activeThemeAccent,
                                activeTrackColor = activeThemeAccent,
                                inactiveTrackColor = amoledBorder
                            ),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    // Stroke Width chips
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The muted label for the stroke width chips.
                        Text(
                            text = stringResource(R.string.settings_customization_buttons_stroke_title),
                            color = textMuted,
                            fontSize = 11.5.sp
                        )

                        // Four fixed widths in dp are offered, with no free-form input.
                        val strokeValuesList = listOf(
                            1.2f to stringResource(R.string.settings_customization_buttons_stroke_thin),
                            1.5f to stringResource(R.string.settings_customization_buttons_stroke_normal),
                            2.0f to stringResource(R.string.settings_customization_buttons_stroke_bold),
                            2.4f to stringResource(R.string.settings_customization_buttons_stroke_cyber)
                        )

                        // Scrolls sideways so the four chips fit narrow screens.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // A chip counts as selected when the stored width is within 0.05 of
                            // its value. For example, a stored 1.52 highlights the 1.5 chip, while
                            // a stored 1.75 highlights none. A tap stores that exact value.
                            strokeValuesList.forEach { (stVal, stLabel) ->
                                val isSel = kotlin.math.abs(strokeWidth - stVal) < 0.05f
                                // The selected chip gets the tinted fill and an accent border.
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (isSel) activeThemeAccent.copy(alpha=0.12f) else Color.Transparent)
                                        .border(1.dp, if (isSel) activeThemeAccent else amoledBorder, RoundedCornerShape(8.dp))
                                        .springPress(
                                            onClick = {
                                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                                preferences.setCentralButtonStrokeWidth(stVal)
                                            }
                                        )
                                        .padding(horizontal = 10.dp, vertical = 6.dp)
                                ) {
                                    // The chip label is bold in the accent colour when selected,
                                    // and muted otherwise.
                                    Text(
                                        text = stLabel,
                                        color = if (isSel) activeThemeAccent else textMuted,
                                        fontSize = 11.sp,
                                        fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal
                                    )
                                }
                            }
                        }
                    }

                    // Glow slider
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Same layout as the scale row: label on the left, live percentage on the
                        // right.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The muted label for the glow control.
                            Text(
                                text = stringResource(R.string.settings_customization_buttons_glow_title),
                                color = textMuted,
                                fontSize = 11.5.sp
                            )

                            // The range 0 to 2 displays as 0% to 200%. For example, 1.25 shows as
                            // "125%".
                            Text(
                                text = "${(sliderGlowValue.floatValue * 100).roundToInt()}%",
                                color = activeThemeAccent,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // Same write pattern as the scale slider: false on each step, then true
                        // with a haptic tick once the drag ends.
                        Slider(
                            value = sliderGlowValue.floatValue,
                            onValueChange = {
                                sliderGlowValue.floatValue = it
                                preferences.setCentralButtonGlowIntensity(it, false)
                            },
                            valueRange = 0f..2f,
                            onValueChangeFinished = {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                preferences.setCentralButtonGlowIntensity(sliderGlowValue.floatValue, true)
                            },
                            colors = SliderDefaults.colors(
                                thumbColor = activeThemeAccent,
                                activeTrackColor = activeThemeAccent,
                                inactiveTrackColor = amoledBorder
                            ),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                }

                // Custom SVG path input, shown for the "custom" preset
                AnimatedVisibility(
                    visible = activePresetId == "custom",
                    enter = expandVertically(animationSpec = tween(260)) + fadeIn(animationSpec = tween(240)),
                    exit = shrinkVertically(animationSpec = tween(200)) + fadeOut(animationSpec = tween(180))
                ) {
                    // This section is visible only while the stored preset for the tab is
                    // "custom". Picking another preset hides it, but the buffer and the stored
                    // code are left as they are.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Header row: the section title on the left, an info target on the right.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Title of the custom-path section, in the same style as the presets
                            // heading.
                            Text(
                                text = stringResource(R.string.settings_customization_buttons_custom_title),
                                color = textWhite,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )

                            // Passes "custom_icon_info" to onInfoClick. Unlike the header info
                            // icon, this target has plain clickable without springPress.
                            Box(
                                modifier = Modifier
                                    .size(20.dp)
                                    .clip(CircleShape)
                                    .clickable(
                                        onClick = {
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                            onInfoClick("custom_icon_info")
                                        }
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // Same muted info icon as in the header, without a content
                                // description.
                                DornelioIcon(
                                    id = R.drawable.ic_info_circle,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = textMuted
                                )
                            }
                        }

                        // Typing changes only the local buffer, and nothing is stored until Apply.
                        // An empty field is not marked as an error even though isValid is false
                        // for it. Non-blank text the parser rejects is marked.
                        OutlinedTextField(
                            value = codeInputBuffer,
                            onValueChange = { codeInputBuffer = it },
                            modifier = Modifier.fillMaxWidth(),
                            isError = codeInputBuffer.isNotBlank() && !isValid,
                            textStyle = TextStyle(color = textWhite, fontSize = 11.sp)
                        )

                        // Resolved as the localized prompt string. The copy button and the AI
                        // button below both use it.
                        val aiPrompt = stringResource(R.string.settings_customization_buttons_custom_prompt)

                        // Action row that scrolls sideways: apply, copy prompt, open AI and, while
                        // there is text, clear.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Save the path only when it parses
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .border(1.dp, if (isValid) activeThemeAccent else amoledBorder, RoundedCornerShape(10.dp))
                                    .springPress(
                                        onClick = {
                                            if (isValid) {
                                                // A tap while the buffer is invalid does nothing at
                                                // all, with no haptic and no write, and the border
                                                // and label stay muted.
                                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                                // Stores the buffer as this tab's custom code. The
                                                // flow then emits, which also reloads the buffer
                                                // through its remember key.
                                                preferences.setCustomIconCode(selectedProtocol, codeInputBuffer)
                                            }
                                        }
                                    )
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                // The Apply label turns the accent colour only while the buffer
                                // passes validation.
                                Text(
                                    text = stringResource(R.string.settings_customization_buttons_custom_apply),
                                    color = if (isValid) activeThemeAccent else textMuted,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            // Puts the prompt on the clipboard under the label "prompt" and sets
                            // isPromptCopied. Nothing in this card sets it back to false, and
                            // because it is held by remember rather than rememberSaveable, a
                            // configuration change resets it.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .border(1.dp, amoledBorder, RoundedCornerShape(10.dp))
                                    .springPress(
                                        onClick = {
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                            clipboardManager.setPrimaryClip(ClipData.newPlainText("prompt", aiPrompt))
                                            isPromptCopied = true
                                        }
                                    )
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                // The button text switches to the "copied" string once
                                // isPromptCopied is true.
                                Text(
                                    text = stringResource(
                                        if (isPromptCopied) R.string.settings_customization_buttons_custom_prompt_copied
                                        else R.string.settings_customization_buttons_custom_copy_prompt
                                    ),
                                    color = if (isPromptCopied) activeThemeAccent else textWhite,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }

                            // Hands the same prompt text to the caller's onOpenAiChat callback.
                            // Nothing is copied to the clipboard here.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .border(1.dp, amoledBorder, RoundedCornerShape(10.dp))
                                    .springPress(
                                        onClick = {
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                            onOpenAiChat(aiPrompt)
                                        }
                                    )
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                // Label for the AI chat button, in plain white medium-weight text.
                                Text(
                                    text = stringResource(R.string.settings_customization_buttons_custom_open_ai),
                                    color = textWhite,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }

                            // Clears the field and this tab's stored code; shown while there is text to clear.
                            AnimatedVisibility(visible = codeInputBuffer.isNotEmpty()) {
                                // Passes the MutableState holders for the buffer and the tab, not
                                // their current values, along with the haptic handle and the
                                // preferences. The content therefore reads and writes the same
                                // state this card uses.
                                with(ClearCodeButtonContent(haptic, preferences, codeInputState, selectedProtocolState)) { Content() }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The stored preset's title for [protocol]'s list, or the id itself when the list has no such preset. */
internal fun getPresetDisplayName(context: Context, protocol: String, presetId: String): String =
    CentralButtonPresets.getPresetsForProtocol(protocol).firstOrNull { it.id == presetId }
        ?.let { context.getString(it.titleRes) } ?: presetId

/** The card's header glyph: a button ring around a power stroke in the accent colour. */
@Composable
internal fun CentralButtonsGlyph(accentRgb: Color, modifier: Modifier = Modifier) {
    // The glyph is sized only by the modifier. The header passes 20 dp.
    androidx.compose.foundation.Canvas(modifier = modifier) {
        // A 1.5 dp outline stroke, converted to pixels for the current density.
        val stroke = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5.dp.toPx())
        // The radius is 42% of the shorter side. In the 20 dp header slot that is 8.4 dp, which
        // stays inside the canvas even with the stroke.
        drawCircle(color = accentRgb, radius = size.minDimension * 0.42f, style = stroke)
        // A vertical line from 28% of the height down to the centre. At 20 dp it runs from y = 5.6
        // dp to y = 10 dp, ending inside the ring.
        drawLine(accentRgb, center.copy(y = size.height * 0.28f), center, strokeWidth = 1.5.dp.toPx())
    }
}
