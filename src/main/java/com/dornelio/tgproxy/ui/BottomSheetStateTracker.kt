/*
 * Keeps an app-wide count of open bottom sheets in Compose state, so anything reading
 * isAnySheetOpen recomposes when the count changes.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object BottomSheetStateTracker {
    var activeSheetCount by mutableIntStateOf(0)
    
    val isAnySheetOpen: Boolean
        get() = activeSheetCount > 0
}
