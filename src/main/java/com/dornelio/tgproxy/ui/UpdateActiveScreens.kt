package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

/** Keeps the back stack and current screen mounted, then after the transition trims active screens to them plus home. */
suspend fun updateActiveScreens(
    screenStack: SnapshotStateList<String>,
    currentScreen: String,
    activeScreens: MutableState<Set<String>>,
) {
    activeScreens.value = activeScreens.value + screenStack + currentScreen
    // Waits 420 ms so the outgoing screen stays mounted while it animates; afterwards screens off
    // the stack are dropped.
    delay(420L)
    activeScreens.value = screenStack.toSet() + currentScreen + "home"
}
