/*
 * Shows a contributor tier's title as a bold capitalised label in the tier's primaryColor, at the
 * same 10 sp size as the full badge row.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ContributorTierTitle(tier: ContributorTier) {
    Text(
        text = stringResource(tier.titleRes).uppercase(),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        color = tier.primaryColor,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp
    )
}
