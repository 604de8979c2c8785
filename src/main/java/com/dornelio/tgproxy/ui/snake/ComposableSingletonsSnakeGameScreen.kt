/*
 * Holds a reusable composable lambda that draws the left-arrow icon at 20 dp in the white text
 * tint, with the back-action string as its accessibility label.
 */
package com.dornelio.tgproxy.ui.snake

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textWhite

internal val backArrowIcon: @Composable () -> Unit = {
    DornelioIcon(
        id = R.drawable.ic_arrow_left,
        modifier = Modifier.size(20.dp),
        contentDescription = stringResource(R.string.action_back),
        tint = textWhite
    )
}
