/*
 * Renders a two-line warning about clearing history. A short bold heading sits above a paragraph
 * saying that session, traffic and connection-duration records will be deleted and cannot be
 * recovered.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.ui.theme.bloodRed
import com.dornelio.tgproxy.ui.theme.textWhite

@Composable
internal fun HistoryScreenDescription() {
    // Pads the block by 14 dp on every side and puts 6 dp between the heading and the paragraph.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Shows the heading in bloodRed at 11 sp, just below the body's 11.5 sp, with 0.8 sp
        // letter spacing to set it apart.
        Text(
            text = "ВНИМАНИЕ",
            color = bloodRed,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
        // Joins two literals into one string. A 16 sp line height over 11.5 sp text gives about
        // 1.39 times the font size between lines.
        Text(
            text = "Все накопленные записи о сессиях, объеме переданного трафика " +
                "и длительности подключений будут удалены без возможности восстановления.",
            color = textWhite.copy(alpha = 0.85f),
            fontSize = 11.5.sp,
            lineHeight = 16.sp,
        )
    }
}
