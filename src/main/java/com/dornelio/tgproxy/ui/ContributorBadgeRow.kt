/*
 * Draws a contributor's badge as one horizontal row: a shield icon followed by the contributor's
 * customBadge text in capitals, with the icon and the text sharing one tint. The Row pads itself,
 * puts space between its two children and centres them vertically, so the 11 dp icon lines up with
 * the 10 sp text.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon

@Composable
internal fun ContributorBadgeRow(contributor: Contributor) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DornelioIcon(
            R.drawable.ic_shield,
            modifier = Modifier.size(11.dp),
            contentDescription = null,
            tint = Color(0xFFFF2A6D)
        )
        Text(
            text = contributor.customBadge.uppercase(),
            color = Color(0xFFFF2A6D),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }
}
