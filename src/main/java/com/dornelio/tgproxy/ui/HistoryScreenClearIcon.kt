/*
 * Draws the history screen's clear action as the trash drawable at 20 dp, 2 dp smaller than the
 * back arrow. It is described by the history clear string, and its fixed tint has its alpha
 * replaced with 0.85.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon

@Composable
internal fun HistoryScreenClearIcon() {
    DornelioIcon(
        id = R.drawable.ic_trash,
        contentDescription = stringResource(R.string.history_action_clear),
        tint = Color(0xFFFF5252).copy(alpha = 0.85f),
        modifier = Modifier.size(20.dp),
    )
}
