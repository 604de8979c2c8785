/*
 * Keeps a sparkline point selected only while pressed: selectedIndex gets the index
 * findClosestPointIndex picks from touch X, chart width and point count, and a haptic tick fires.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dornelio.tgproxy.core.PingHistoryPoint

// Пока палец прижат к графику — выделяем ближайшую точку, после отпускания снимаем выделение
internal suspend fun PointerInputScope.handleLatencySparklinePress(
    points: List<PingHistoryPoint>,
    haptic: HapticFeedback,
    selectedIndex: MutableState<Int?>,
) {
    // Whether the press ends by release or by gesture cancellation, tryAwaitRelease returns and
    // the selection is reset to null.
    detectTapGestures(onPress = { offset ->
        selectedIndex.value = findClosestPointIndex(offset.x, size.width, points.size)
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        tryAwaitRelease()
        selectedIndex.value = null
    })
}
