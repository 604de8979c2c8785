package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Keeps the touch point in sync with the first pointer: its position while pressed, null otherwise.
internal suspend fun AwaitPointerEventScope.cyberEnergyCanvas_trackTouchPoint(localTouchPoint: MutableState<Offset?>) {
    while (true) {
        // The Initial pass sees the event before children handle it, and nothing here consumes it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // An event without changes leaves the last touch point in place.
        val change = event.changes.firstOrNull()
        if (change != null) {
            localTouchPoint.value = if (change.pressed) change.position else null
        }
    }
}
