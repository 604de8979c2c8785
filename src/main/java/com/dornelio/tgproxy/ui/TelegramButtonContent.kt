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
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/** Icon and label of the "to Telegram" button; dimmed unless the proxy is connected. */
internal class TelegramButtonContent(
    private val pageCurrentState: ProxyUiState,
    private val pageTabColors: ProtocolColors
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon tint and label color use the same CONNECTED test; every other state falls back
            // to textMuted at half alpha, so change both conditions together or the icon and label
            // drift apart.
            DornelioIcon(
                R.drawable.ic_send,
                Modifier.size(16.dp),
                stringResource(R.string.action_to_telegram), if (pageCurrentState == ProxyUiState.CONNECTED) pageTabColors.primary else textMuted.copy(
                    alpha = 0.5f
                )
            )
            Spacer(Modifier.width(6.dp))
            // softWrap off plus maxLines 1 keep the label on one line; when 8dp side padding, the
            // 16dp icon and the 6dp gap leave too little width, it ends in an ellipsis instead of
            // growing taller.
            Text(
                stringResource(R.string.action_to_telegram),
                color = if (pageCurrentState == ProxyUiState.CONNECTED) textWhite else textMuted.copy(
                    alpha = 0.5f
                ),
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
