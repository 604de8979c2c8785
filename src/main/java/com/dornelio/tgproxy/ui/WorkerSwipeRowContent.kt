/*
 * Renders one settings row for the worker swipe option: an outlined icon badge and a title with a
 * description on the left, and an InertialSpringSwitch on the right. The class is itself a
 * `@Composable () -> Unit`, so a caller can pass an instance wherever composable content is
 * expected. The switch reads its checked value from the given State. A toggle plays haptic
 * feedback and then passes the new value to prefs; this code never writes the State itself.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * activeProtoColor is used three ways: as the badge outline at 40% alpha, as the icon tint and as
 * the switch accent.
 */
private class WorkerSwipeRowContent(
    private val activeProtoColor: Color,
    private val isWorkerSwipeEnabled: State<Boolean>,
    private val haptic: HapticFeedback,
    private val prefs: PreferencesManager,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // SpaceBetween keeps the switch at the trailing edge, whatever width the label group
        // takes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val workerSwipeIconBg = Color.Transparent // Полностью прозрачный фон
            // weight(1f) gives the label group only the width left after the switch is measured,
            // so long text wraps instead of pushing the switch out of the row.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The clip and the border use the same 10dp shape, so the background and outline
                // corners match; with a transparent background only the outline shows.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(workerSwipeIconBg)
                        .border(1.dp, activeProtoColor.copy(alpha = 0.4f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    DornelioIcon(
                        id = R.drawable.ic_arrow_down,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = activeProtoColor
                    )
                }
                // The end padding keeps wrapped text 8dp clear of the switch.
                Column(modifier = Modifier.padding(end = 8.dp)) {
                    Text(stringResource(R.string.settings_worker_swipe_title), fontSize = 13.5.sp, fontWeight = FontWeight.Bold, color = textWhite)
                    Spacer(Modifier.height(2.dp))
                    Text(stringResource(R.string.settings_worker_swipe_desc), fontSize = 11.sp, color = textMuted, lineHeight = 14.sp)
                }
            }
            
            // Reading isWorkerSwipeEnabled.value here recomposes the row whenever that State
            // changes. The haptic cue runs before the preference write.
            InertialSpringSwitch(
                checked = isWorkerSwipeEnabled.value,
                onCheckedChange = { isSwipeEnabled ->
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    prefs.setWorkerSwipeEnabled(isSwipeEnabled)
                },
                accentColor = activeProtoColor
            )
        }
    }
}
