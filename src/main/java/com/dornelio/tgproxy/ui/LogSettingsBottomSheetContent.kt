/*
 * Three composables draw parts of a log settings sheet: a master logging switch, a logcat-reader
 * switch and a searchable list of tag chips. None of them keeps its own state. Each one reads the
 * values the caller passes in as State and writes every change straight to PreferencesManager. A
 * switch or chip therefore changes only when the caller's State picks up the new preference. Every
 * tap plays a haptic click before it writes. The tag list shows only the filteredTags it is given;
 * here the query is only stored, never applied.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import com.dornelio.tgproxy.ui.theme.amoledBorder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Spacing and text sizes used only by the master toggle row; the logcat section uses its own
 * literal 14dp padding.
 */
private val GROUP_HORIZONTAL_PADDING = 16.dp

private val GROUP_VERTICAL_PADDING = 14.dp

private val ITEM_TEXT_SPACING = 2.dp

private val MASTER_TEXT_END_SPACING = 12.dp

/**
 * Sizes are kept as plain Double values and turned into sp where they are used, so 14.5 becomes
 * 14.5.sp.
 */
private const val MASTER_TITLE_SIZE_SP = 14.5

private const val MASTER_DESC_SIZE_SP = 11.5

/** Master switch row that turns logging on or off and stores the choice in the preferences. */
@Composable
internal fun LogsSettingsMasterToggle(
    activeProtoColor: Color,
    logsEnabled: State<Boolean>,
    context: Context,
    prefsManager: PreferencesManager,
) {
    // SpaceBetween, together with the weighted text column, keeps the switch pinned to the end
    // edge of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GROUP_HORIZONTAL_PADDING, vertical = GROUP_VERTICAL_PADDING),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width the switch leaves free, so a long description
        // wraps instead of pushing the switch out. The end padding keeps a 12dp gap before the
        // switch.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = MASTER_TEXT_END_SPACING),
            verticalArrangement = Arrangement.spacedBy(ITEM_TEXT_SPACING),
        ) {
            Text(
                text = stringResource(R.string.logs_settings_master_title),
                color = textWhite,
                fontSize = MASTER_TITLE_SIZE_SP.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.logs_settings_master_desc),
                color = textMuted,
                fontSize = MASTER_DESC_SIZE_SP.sp,
                lineHeight = 15.sp,
            )
        }
        // Arguments are passed by position: current value, change callback, accent color.
        InertialSpringSwitch(
            logsEnabled.value,
            { checked ->
                HapticHelper.performTapClick(context)
                // The preference write is the only effect of a tap; the switch moves once
                // logsEnabled reflects the stored value.
                prefsManager.isLogsEnabled = checked
            },
            activeProtoColor,
        )
    }
}

/** Switch that allows reading the system logcat, stored in the preferences. */
@Composable
internal fun LogSettingsLogcatSection(
    activeProtoColor: Color,
    isLogcatReaderAllowed: State<Boolean>,
    context: Context,
    prefsManager: PreferencesManager,
) {
    // 14dp padding on every side, written as a literal rather than taken from the group constants.
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
        LogOptionRow(
            title = stringResource(R.string.logs_settings_logcat_title),
            description = stringResource(R.string.logs_settings_logcat_desc),
            checked = isLogcatReaderAllowed.value,
            color = activeProtoColor,
            onCheckedChange = {
                HapticHelper.performTapClick(context)
                prefsManager.isLogcatReaderAllowed = it
            }
        )
    }
}

/** Search field over the known tags and a chip per tag; tapping a chip turns its lines on or off. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LogSettingsTagsList(
    keyboardController: SoftwareKeyboardController?,
    activeProtoColor: Color,
    filteredTags: List<String>,
    tagSearchQuery: MutableState<String>,
    disabledTags: State<Set<String>>,
    context: Context,
    prefsManager: PreferencesManager,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The query lives in caller-owned state, so the caller can rebuild filteredTags on each
        // keystroke. The Search action only hides the keyboard and does no filtering of its own.
        BasicTextField(
            value = tagSearchQuery.value,
            onValueChange = { tagSearchQuery.value = it },
            singleLine = true,
            textStyle = TextStyle(color = textWhite, fontSize = 12.sp),
            cursorBrush = SolidColor(activeProtoColor),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
            modifier = Modifier.fillMaxWidth().border(1.dp, amoledBorder, SearchFieldShape).padding(10.dp)
        )
        // Chips wrap onto new lines as needed, with 6dp gaps both across and down.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (tag in filteredTags) {
                // A tag is active unless it appears in the disabled set, so an empty set shows
                // every tag as active.
                val isTagActive = tag !in disabledTags.value
                // The border color shows the state: the accent color when active, the plain border
                // color otherwise.
                Row(
                    modifier = Modifier
                        .border(1.dp, if (isTagActive) activeProtoColor else amoledBorder, TagBadgeShape)
                        .clickable {
                            HapticHelper.performTapClick(context)
                            // The current state is negated, so tapping an active tag calls
                            // setLogTagEnabled(tag, false). The chip flips only after disabledTags
                            // updates.
                            prefsManager.setLogTagEnabled(tag, !isTagActive)
                        }
                ) {
                    // The click handler sits on the surrounding bordered Row, so the whole badge
                    // area, not just the chip content, responds to taps.
                    LogSettingsTagChip(isTagActive, tag)
                }
            }
        }
    }
}
