/*
 * After a horizontal drag ends, moves at most one step along the MTPROTO, SOCKS5, VPN tab order
 * when the drag exceeds the threshold. It then always springs the offset back to zero.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import com.dornelio.tgproxy.core.ProxyMode

// Moves to the neighbouring tab when the drag passed the threshold, then springs the offset back to zero.
internal suspend fun settleDragOffset(
    currentDrag: Float,
    thresholdPx: Float,
    currentTab: HomeScreenTab,
    context: Context,
    onSelectTab: (HomeScreenTab) -> Unit,
    onSwitchProtocol: (ProxyMode) -> Unit,
    dragOffsetX: Animatable<Float, AnimationVector1D>,
) {
    when {
        // A positive drag steps toward VPN; with thresholdPx 120, a drag of 150 on SOCKS5 selects
        // VPN.
        currentDrag > thresholdPx -> {
            when (currentTab) {
                HomeScreenTab.MTPROTO -> {
                    HapticHelper.performSwipeGlide(context)
                    onSelectTab(HomeScreenTab.SOCKS5)
                    onSwitchProtocol(ProxyMode.SOCKS5)
                }
                // Selecting VPN switches no proxy mode, so onSwitchProtocol is not called.
                HomeScreenTab.SOCKS5 -> {
                    HapticHelper.performSwipeGlide(context)
                    onSelectTab(HomeScreenTab.VPN)
                }
                // VPN is the last tab, so nothing changes; the offset still springs back below.
                HomeScreenTab.VPN -> {}
            }
        }
        // A negative drag steps toward MTPROTO; drags between -thresholdPx and thresholdPx change
        // nothing.
        currentDrag < -thresholdPx -> {
            when (currentTab) {
                HomeScreenTab.MTPROTO -> {}
                HomeScreenTab.SOCKS5 -> {
                    HapticHelper.performSwipeGlide(context)
                    onSelectTab(HomeScreenTab.MTPROTO)
                    onSwitchProtocol(ProxyMode.MTPROTO)
                }
                HomeScreenTab.VPN -> {
                    HapticHelper.performSwipeGlide(context)
                    onSelectTab(HomeScreenTab.SOCKS5)
                    onSwitchProtocol(ProxyMode.SOCKS5)
                }
            }
        }
    }
    // Runs after any tab change, so the offset returns to rest whether or not the tab moved.
    dragOffsetX.animateTo(
        0f,
        spring(dampingRatio = 0.88f, stiffness = 380f),
    )
}
