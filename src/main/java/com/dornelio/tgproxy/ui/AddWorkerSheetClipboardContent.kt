/*
 * Draws the content of a paste-from-clipboard control: a copy icon followed by a localized
 * caption, centred in a padded row. It stores only the accent color and has no click handling of
 * its own, so the tap behaviour has to come from where this content is placed.
 */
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

/**
 * activeAccentColor tints only the icon; the caption always uses textWhite, whatever accent is
 * passed.
 */
internal class AddWorkerSheetClipboardContent(
    private val activeAccentColor: Color,
) {
    @Composable
    operator fun invoke() {
        // The row adds 8 dp of padding on every side and centres its children both vertically and
        // horizontally.
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            DornelioIcon(
                R.drawable.ic_copy,
                modifier = Modifier.size(13.dp),
                null,
                tint = activeAccentColor
            )
            // A fixed 6 dp gap keeps the 13 dp icon apart from the caption.
            Spacer(Modifier.width(6.dp))
            // The caption comes from the wm_btn_from_clipboard resource, so it follows the device
            // locale.
            Text(
                text = stringResource(R.string.wm_btn_from_clipboard),
                color = textWhite,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
