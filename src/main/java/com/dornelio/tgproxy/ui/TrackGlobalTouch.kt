/*
 * Records the position of the first pointer into shared state while it is pressed, and null once
 * it lifts.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.trackGlobalTouch(globalTouchPoint: MutableState<Offset?>) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees events before child handlers can consume them, so touches over
            // any child are still tracked.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val first = event.changes.firstOrNull()
            if (first != null) {
                globalTouchPoint.value = if (first.pressed) first.position else null
            }
        }
    }
}
