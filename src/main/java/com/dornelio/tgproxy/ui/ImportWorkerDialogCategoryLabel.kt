/*
 * Renders the bold caption for the import worker dialog, tinted with the accent color from the
 * caller.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R

@Composable
internal fun ImportWorkerDialogCategoryLabel(activeAccentColor: Color) {
    // The text comes from a string resource. The small font size, the letter spacing and the
    // padding give it a compact look.
    Text(
        text = stringResource(R.string.import_worker_dialog_category),
        color = activeAccentColor,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
    )
}
