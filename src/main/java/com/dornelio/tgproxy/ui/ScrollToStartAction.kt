/*
 * Suspends while animating the given scroll state back to position zero.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.ScrollState

private class ScrollToStartAction(
    private val scrollState: ScrollState
) {
    suspend operator fun invoke() {
        scrollState.animateScrollTo(0)
    }
}
