/*
 * Shows the uplink notice half a second after the page asks for it, and hides it at once
 * otherwise.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showUplinkNotice(
    pageShouldShowUplinkNotice: Boolean,
    isPageUplinkNoticeVisible: MutableState<Boolean>
) {
    if (pageShouldShowUplinkNotice) {
        // If the caller is cancelled during this wait, the flag is left unchanged.
        delay(500L)
        isPageUplinkNoticeVisible.value = true
    } else {
        isPageUplinkNoticeVisible.value = false
    }
}
