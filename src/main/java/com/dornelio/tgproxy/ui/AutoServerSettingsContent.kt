/*
 * Shows the body of a bottom sheet for AUTO server selection, reading its values from the
 * application's prefsManager and writing each tap straight back to it. The strategy is read from a
 * flow collected as state, while the category order and the disabled server set are copied into
 * remembered local state, so each tap on those updates both the local copy and the stored value.
 * Every choice is drawn by the shared private row composable, and the close button goes through a
 * helper that shows a toast before navigating.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.BuiltinVpnServers
import com.dornelio.tgproxy.service.VpnAutoCategory
import com.dornelio.tgproxy.service.VpnAutoSelectStrategy
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

// AUTO settings: the strategy, the category order (custom order only) and the built-in servers
// AUTO may pick. Each choice is saved at once; the close button confirms and leaves.
@Composable
fun AutoServerSettingsContent(
    onDismiss: () -> Unit,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val app = DornelioApplication.instance
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val primaryColor = LocalProtocolColors.current.primary
    // The strategy rows only write the preference; which row is highlighted follows whatever this
    // flow emits after that write, since there is no local copy.
    val strategy by app.prefsManager.vpnAutoSelectStrategyFlow.collectAsState()
    // remember has no keys, so the stored order is read once when the sheet enters composition;
    // changes made elsewhere while it is open are not seen, which is why each tap writes both this
    // state and the preference.
    var categoryOrder by remember { mutableStateOf(app.prefsManager.vpnAutoSelectCategoryOrder) }
    // Holds the ids AUTO must skip; like the order, it is read once and then kept in step by hand
    // on each toggle.
    var disabledIds by remember { mutableStateOf(app.prefsManager.vpnAutoSelectDisabledServers) }

    Column(modifier = modifier.fillMaxWidth()) {
        // The badge shows the current strategy's title, so it changes as soon as a new strategy is
        // collected.
        DornelioBottomSheetHeader(
            title = stringResource(R.string.vpn_auto_select_configure),
            onClose = { applyAndDismiss(haptic, context, onBack, onDismiss) },
            badgeText = stringResource(strategy.titleRes),
            badgeColor = primaryColor
        )
        // Only this inner column scrolls, so the header stays fixed above the long list of
        // options.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Every strategy entry gets a row, and only the one equal to the collected strategy is
            // drawn selected.
            VpnAutoSelectStrategy.entries.forEach { option ->
                AutoSettingsRow(
                    title = stringResource(option.titleRes),
                    subtitle = stringResource(option.subtitleRes),
                    isSelected = option == strategy,
                    primaryColor = primaryColor,
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        app.prefsManager.vpnAutoSelectStrategy = option
                    }
                )
            }

            // The category order matters only to the custom order strategy. A tap moves the
            // category one place up; the first one stays where it is.
            if (strategy == VpnAutoSelectStrategy.CUSTOM_ORDER) {
                // The index is the position in the stored list, which is used both for the
                // numbering and for the move.
                categoryOrder.forEachIndexed { index, catId ->
                    val category = VpnAutoCategory.entries.firstOrNull { it.id == catId } ?: return@forEachIndexed
                    // The top row is drawn as selected to mark the highest priority; tapping it
                    // does nothing.
                    AutoSettingsRow(
                        title = "${index + 1}. " + stringResource(category.titleRes),
                        subtitle = stringResource(category.descriptionRes),
                        isSelected = index == 0,
                        primaryColor = primaryColor,
                        onClick = {
                            if (index > 0) {
                                // Feedback fires only when a move actually happens, so the first
                                // row gives no response.
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                val reordered = categoryOrder.toMutableList()
                                // removeAt returns the element it takes out, and it is put back
                                // one place earlier, which swaps it with its predecessor: [A, B,
                                // C] at index 2 becomes [A, C, B].
                                reordered.add(index - 1, reordered.removeAt(index))
                                // Assigning a new list, not changing the old one, is what makes
                                // Compose redraw the numbered rows.
                                categoryOrder = reordered
                                // The same reordered list is saved at once, so leaving by any path
                                // keeps the new order.
                                app.prefsManager.vpnAutoSelectCategoryOrder = reordered
                            }
                        }
                    )
                }
            }

            // A ticked server is one AUTO may pick; a tap moves it in or out of the disabled set.
            BuiltinVpnServers.ALL.forEach { server ->
                AutoSettingsRow(
                    title = getLocalizedBuiltinServerName(server.name),
                    subtitle = server.endpoint,
                    isSelected = server.id !in disabledIds,
                    primaryColor = primaryColor,
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        val updated = if (server.id in disabledIds) disabledIds - server.id else disabledIds + server.id
                        disabledIds = updated
                        app.prefsManager.vpnAutoSelectDisabledServers = updated
                    }
                )
            }
        }
    }
}

// One choice of the AUTO settings: title, subtitle and a selection dot.
@Composable
private fun AutoSettingsRow(
    title: String,
    subtitle: String,
    isSelected: Boolean,
    primaryColor: Color,
    onClick: () -> Unit
) {
    // Selected rows get a 1.2dp primary border and a 4% tint; other rows get a 0.8dp amoledBorder
    // and no fill. The clip comes before the border and background so both follow the rounded
    // corners, and the padding comes after the press handler so the touch area includes it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(if (isSelected) 1.2.dp else 0.8.dp, if (isSelected) primaryColor else amoledBorder, RoundedCornerShape(10.dp))
            .background(if (isSelected) primaryColor.copy(alpha = 0.04f) else Color.Transparent)
            .springPress(onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The weight takes all the width left over, which keeps the dot at the row's end however
        // long the text is.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = title,
                color = if (isSelected) primaryColor else textWhite,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The subtitle, such as a server endpoint, may wrap to two lines before it is cut with
            // an ellipsis.
            Text(
                text = subtitle,
                color = textMuted,
                fontSize = 9.5.sp,
                fontFamily = FontFamily.Default,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The dot receives the same selection flag and colour as the border.
        SelectionDot(isSelected, primaryColor)
    }
}

// Confirms the applied settings, then goes back if possible, otherwise closes the sheet.
private fun applyAndDismiss(
    haptic: HapticFeedback,
    context: Context,
    onBack: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Nothing is saved here, because every choice was written when it was tapped; this only
    // confirms and navigates.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    Toast.makeText(context, context.getString(com.dornelio.tgproxy.R.string.vpn_auto_toast_applied), Toast.LENGTH_SHORT).show()
    // Going back is preferred when the caller supplies it; otherwise the whole sheet is dismissed.
    if (onBack != null) onBack() else onDismiss()
}
