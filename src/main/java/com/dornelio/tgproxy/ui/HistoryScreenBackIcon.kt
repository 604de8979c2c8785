/*
 * Draws the history screen's back arrow. It uses the same drawable, 22 dp size, textWhite tint and
 * back-action description as backIcon in ComposableSingletonsHallOfFameScreenKt, so both screens
 * show the same arrow.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textWhite

@Composable
internal fun HistoryScreenBackIcon() {
    DornelioIcon(
        id = R.drawable.ic_arrow_left,
        contentDescription = stringResource(R.string.action_back),
        tint = textWhite,
        modifier = Modifier.size(22.dp),
    )
}
