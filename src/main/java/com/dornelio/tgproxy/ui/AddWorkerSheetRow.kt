package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textWhite

/** QR scanner button content: accent-tinted worker icon + label. */
@Composable
internal fun AddWorkerSheetRow(activeAccentColor: Color) {
    // Vertical centering keeps the 13dp icon level with the 11.5sp label, whose line height
    // differs from the icon size.
    Row(
        Modifier
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the icon takes the caller's accent color; the label stays textWhite, so changing
        // the accent recolors the icon but never the text.
        DornelioIcon(R.drawable.ic_diag_worker, Modifier.size(13.dp), null, activeAccentColor)
        // Fixed 6dp gap between icon and label.
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.wm_btn_qr_scanner),
            color = textWhite, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold
        )
    }
}
