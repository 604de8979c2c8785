package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState

// Publishes the loaded app list and clears the loading flag.
internal suspend fun loadSplitTunnelApps(
    list: List<InstalledAppItem>,
    installedApps: MutableState<List<InstalledAppItem>>,
    isLoading: MutableState<Boolean>,
) {
    // Nothing here suspends; the two writes run back to back.
    installedApps.value = list
    isLoading.value = false
}
