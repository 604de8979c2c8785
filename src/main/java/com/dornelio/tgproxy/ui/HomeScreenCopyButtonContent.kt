/*
 * Draws the inside of a copy button: a copy icon and the copy label side by side, centred in the
 * space the button gives. Both use a bright colour only when the given ProxyUiState is CONNECTED,
 * and a half-transparent muted colour in every other state, so the button looks inactive until the
 * proxy is connected.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

internal class HomeScreenCopyButtonContent constructor(
    private val pageCurrentState: ProxyUiState,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon reuses the copy string as its content description, so a screen reader
            // announces the same word the Text shows.
            DornelioIcon(
                id = R.drawable.ic_copy,
                modifier = Modifier.size(16.dp),
                contentDescription = stringResource(R.string.action_copy),
                tint = if (pageCurrentState == ProxyUiState.CONNECTED) textWhite else textMuted.copy(
                    alpha = 0.5f
                )
            )
            // The 6 dp gap sits between icon and label, so the centred pair is 16 + 6 dp plus the
            // text width.
            Spacer(modifier = Modifier.width(6.dp))
            // maxLines 1 with Ellipsis shortens a long translation with "…" rather than wrapping
            // it when the 8 dp side padding leaves too little room.
            Text(
                text = stringResource(R.string.action_copy),
                color = if (pageCurrentState == ProxyUiState.CONNECTED) textWhite else textMuted.copy(
                    alpha = 0.5f
                ),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

    }
}
