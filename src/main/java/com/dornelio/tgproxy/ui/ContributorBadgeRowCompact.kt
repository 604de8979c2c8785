/*
 * Draws the same shield-and-badge row as ContributorBadgeRow at a smaller scale: the padding drops
 * from 10 by 5 dp to 6 by 2, the gap from 4 to 3 dp, the icon from 11 to 10 dp and the text from
 * 10 to 9 sp.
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
internal fun ContributorBadgeRowCompact(contributor: Contributor) {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DornelioIcon(
            R.drawable.ic_shield,
            modifier = Modifier.size(10.dp),
            contentDescription = null,
            tint = Color(0xFFFF2A6D)
        )
        Text(
            text = contributor.customBadge.uppercase(),
            color = Color(0xFFFF2A6D),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp
        )
    }
}
