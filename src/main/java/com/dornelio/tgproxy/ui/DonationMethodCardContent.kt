/*
 * Renders the expanded body of one donation method card as a column with 10 dp top padding and 8
 * dp gaps. It shows a thin divider, the method's localized description, and then a bordered,
 * tappable box holding the method's displayUrl and an open-link label. Tapping the box only calls
 * onOpenLink. Nothing here reads method.url, so the caller decides what happens on tap.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.ui.theme.springPress

/** Expanded body of a donation method card: description + tappable link. */
@Composable
internal fun DonationMethodCardContent(
    method: DonationMethod,
    onOpenLink: () -> Unit
) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .padding(top = 10.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start
) {
    // A divider at 22% of the accent color's alpha marks where the expanded body starts.
    HorizontalDivider(
        thickness = 1.dp,
        color = activeGreenLed.copy(alpha = 0.22f)
    )
    Text(
        text = stringResource(method.descRes),
        color = textWhite.copy(alpha = 0.88f),
        fontSize = 12.5.sp,
        lineHeight = 17.5.sp
    )
    // Modifier order matters here. clip comes before background so the fill gets the 10 dp rounded
    // corners. springPress comes before padding, so it sees the box's full size, padding included.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, activeGreenLed.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.35f))
            .springPress(onClick = onOpenLink)
            .padding(horizontal = 10.dp, vertical = 7.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f, fill = false) lets the link take only the width it needs. A long link
            // shrinks and ellipsizes on one line, so the label on the right keeps its full width.
            Text(
                text = method.displayUrl,
                modifier = Modifier.weight(1f, fill = false),
                color = activeGreenLed,
                fontSize = 11.5.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Keeps at least 6 dp between link and label, even when SpaceBetween has no spare room
            // to spread.
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = stringResource(R.string.action_open_link),
                color = activeGreenLed.copy(alpha = 0.9f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
