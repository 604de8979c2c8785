package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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

private val GROUP_HORIZONTAL_PADDING = 16.dp

private val GROUP_VERTICAL_PADDING = 14.dp

private val ITEM_TEXT_SPACING = 2.dp

private val MASTER_START_SPACING = 12.dp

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
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GROUP_HORIZONTAL_PADDING, vertical = GROUP_VERTICAL_PADDING),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width the switch leaves, so long descriptions wrap instead
        // of pushing the switch off the row; the end padding keeps a gap.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = MASTER_START_SPACING),
            verticalArrangement = Arrangement.spacedBy(ITEM_TEXT_SPACING),
        ) {
            Text(
                text = stringResource(R.string.logs_settings_master_title),
                color = textWhite,
                fontSize = MASTER_TITLE_SIZE_SP.sp,
                fontWeight = FontWeight.Bold,
            )
            // A fixed line height keeps wrapped description lines close together at the 11.5 sp
            // size.
            Text(
                text = stringResource(R.string.logs_settings_master_desc),
                color = textMuted,
                fontSize = MASTER_DESC_SIZE_SP.sp,
                lineHeight = 15.sp,
            )
        }
        // The switch position comes only from logsEnabled; the callback writes the preference but
        // never changes that State here, so the switch moves only when logsEnabled changes.
        InertialSpringSwitch(
            logsEnabled.value,
            { checked ->
                HapticHelper.performTapClick(context)
                prefsManager.isLogsEnabled = checked
            },
            activeProtoColor,
        )
    }
}
