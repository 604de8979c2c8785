/*
 * Draws the history screen title from the history_title resource in bold textWhite at 18 sp.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.textWhite

@Composable
internal fun HistoryScreenTitle() {
    // With one line and no soft wrap, a title wider than the space is cut and ends with an
    // ellipsis.
    Text(
        text = stringResource(R.string.history_title),
        color = textWhite,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}
