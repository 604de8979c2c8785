/*
 * Draws the header row of the log-settings tags section, with a title and subtitle stacked on the
 * left and an arrow on the right. The expansion flag arrives as shared MutableState that this
 * composable reads but never writes. Because it reads .value, the arrow recomposes whenever the
 * flag changes.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

@Composable
internal fun LogSettingsTagsHeader(
    isTagsExpanded: MutableState<Boolean>
) {
    // SpaceBetween pushes the text column and the arrow to opposite edges of the full width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = stringResource(R.string.logs_settings_tags_title),
                color = textWhite,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.logs_settings_tags_subtitle),
                color = textMuted,
                fontSize = 11.sp
            )
        }
        // The arrow points up while the list is expanded and down while it is collapsed.
        Text(
            text = if (isTagsExpanded.value) "▲" else "▼",
            color = textMuted,
            fontSize = 11.sp
        )
    }
}
