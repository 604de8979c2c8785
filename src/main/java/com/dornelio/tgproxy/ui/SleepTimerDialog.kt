package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.service.SleepTimerManager
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted

/** The home toolbar's timer dialog: a one-time sleep timer tab and a daily schedule tab. */
@Composable
fun SleepTimerDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as DornelioApplication
    val haptic = LocalHapticFeedback.current
    val accentColor = LocalProtocolColors.current.primary
    val timerState = SleepTimerManager.timerState.collectAsState()
    val customMinutes = remember { mutableFloatStateOf(30f) }
    val autoStopOnStartEnabled = remember { mutableStateOf(app.prefsManager.isAutoStopOnStartEnabled) }
    val autoStopMinutes = remember { mutableIntStateOf(app.prefsManager.autoStopMinutes) }
    val scheduleConfig = remember { mutableStateOf(app.prefsManager.getScheduleConfig()) }
    val activeTimeTarget = remember { mutableStateOf<TimeEditTarget?>(null) }
    val tab = remember { mutableStateOf(TimerDialogTab.TIMER) }
    val content = remember {
        SleepTimerTabContent(
            activeGreenLed, timerState, accentColor, haptic, context, customMinutes, onDismiss,
            autoStopOnStartEnabled, autoStopMinutes, app, scheduleConfig, activeTimeTarget,
        )
    }
    DornelioModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TimerDialogTab.entries.forEach { t ->
                    PresetChip(
                        label = if (t == TimerDialogTab.TIMER) "Timer" else "Schedule",
                        selected = tab.value == t,
                        color = accentColor,
                        modifier = Modifier.weight(1f),
                        onClick = { tab.value = t },
                    )
                }
            }
            AnimatedContent(targetState = tab.value, label = "timerTab") { t -> content(this, t) }
        }
    }
}

/** A rounded choice chip: filled with a tint of [color] and outlined in it when selected. */
@Composable
internal fun PresetChip(label: String, selected: Boolean, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier.height(36.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) color.copy(alpha = 0.16f) else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) color else amoledBorder),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, color = if (selected) color else textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** A square "−"/"+" button of the schedule's time stepper. */
@Composable
internal fun StepperButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).border(1.dp, amoledBorder, RoundedCornerShape(8.dp))
            .springPress(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = textMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** A chip that adds time to the running timer. */
@Composable
internal fun QuickExtendChip(label: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) =
    PresetChip(label = label, selected = false, color = color, modifier = modifier, onClick = onClick)

/** Minutes as "45 min" or "1 h 30 min". */
internal fun formatMinutes(minutes: Int): String {
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h == 0 -> "$m min"
        m == 0 -> "$h h"
        else -> "$h h $m min"
    }
}
