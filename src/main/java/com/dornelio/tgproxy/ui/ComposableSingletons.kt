/*
 * Holds parameterless composable lambdas as internal top-level values, so callers can pass them
 * straight into content slots without building a new lambda at each call site. The footnote card,
 * the single-line title and the back and report icons each resolve their text from string
 * resources during composition and paint with the textWhite theme colour. The lambdas keep no
 * state of their own and need no order of calls.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Draws nothing; passed as the Surface content in footnoteContent, so that Surface shows only its
 * rounded shape, green fill and border.
 */
internal val emptyBadgeContent: @Composable () -> Unit = {
}

/**
 * The header row places the green badge beside a bold 12sp title, and the description sits 8dp
 * below it. The badge uses the same green at 0.15 alpha for its fill and 0.45 for its border, so
 * the outline reads stronger than the fill. The description's 16.5sp line height is 1.5 times its
 * 11.5sp font, and its 0.78 alpha dims it relative to the title.
 */
internal val footnoteContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = {
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = activeGreenLed.copy(alpha = 0.15f),
                        border = BorderStroke(1.dp, activeGreenLed.copy(alpha = 0.45f)),
                        content = emptyBadgeContent
                    )
                    Text(
                        text = stringResource(R.string.nd_footnote_title),
                        color = textWhite,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            )
            Text(
                text = stringResource(R.string.nd_footnote_desc),
                color = textWhite.copy(alpha = 0.78f),
                fontSize = 11.5.sp,
                lineHeight = 16.5.sp
            )
        }
    )
}

/**
 * maxLines = 1 keeps the title to one line, so a long translation is cut rather than wrapped.
 */
internal val diagnosticTitleContent: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.nd_screen_title),
        color = textWhite,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}

/**
 * The back arrow is drawn at 22dp, 2dp larger than the report icon below, and carries the
 * back-action label from resources.
 */
internal val backIconContent: @Composable () -> Unit = {
    DornelioIcon(
        R.drawable.ic_arrow_left,
        Modifier.size(22.dp),
        stringResource(R.string.action_back),
        tint = textWhite
    )
}

/**
 * The report icon is drawn at 20dp, and its label is resolved from the report-title string.
 */
internal val reportIconContent: @Composable () -> Unit = {
    DornelioIcon(
        R.drawable.ic_bug,
        Modifier.size(20.dp),
        stringResource(R.string.diagnostic_report_title),
        tint = textWhite
    )
}
