package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.core.WarpProfile
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.amoledSurfaceLow
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.launch

/**
 * The MTProto / SOCKS5 / VPN tab bar of the home screen and, under it, the uplink chip of the
 * shown tab. The selection pill follows the pager ([swipeProgress], 0..2); a drag on the bar
 * switches to the neighbouring tab through settleDragOffset. Proxy tabs switch the protocol too.
 */
@Composable
internal fun ProtocolSwitcherHeader(
    activeTab: HomeScreenTab,
    onTabSelected: (HomeScreenTab) -> Unit,
    activeWorker: WorkerProfile?,
    activeWorkerMtproto: WorkerProfile?,
    activeWorkerSocks5: WorkerProfile?,
    warpColors: ProtocolColors,
    vpnColors: ProtocolColors,
    isSwitching: Boolean,
    onSwitchProtocol: (ProxyMode) -> Unit,
    onOpenWorkerManager: (ProxyMode) -> Unit,
    uplinkMode: UplinkMode,
    vpnUplinkMode: UplinkMode,
    warpProfile: WarpProfile?,
    onToggleWarpDetails: () -> Unit,
    onOpenVpnServers: () -> Unit,
    useWorkerMtproto: Boolean,
    socks5UplinkMode: Int,
    swipeProgress: Float,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dragOffsetX = remember { Animatable(0f) }
    val thresholdPx = with(LocalDensity.current) { 56.dp.toPx() }
    val tabs = HomeScreenTab.entries
    val selectTab: (HomeScreenTab) -> Unit = { tab ->
        if (!isSwitching) {
            onTabSelected(tab)
            when (tab) {
                HomeScreenTab.MTPROTO -> onSwitchProtocol(ProxyMode.MTPROTO)
                HomeScreenTab.SOCKS5 -> onSwitchProtocol(ProxyMode.SOCKS5)
                HomeScreenTab.VPN -> {}
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(amoledSurfaceLow)
                .border(1.dp, amoledBorder, RoundedCornerShape(14.dp))
                .draggable(
                    state = rememberDraggableState { delta ->
                        scope.launch { dragOffsetX.snapTo(dragOffsetX.value - delta) }
                    },
                    orientation = Orientation.Horizontal,
                    enabled = !isSwitching,
                    onDragStopped = {
                        settleDragOffset(
                            currentDrag = dragOffsetX.value,
                            thresholdPx = thresholdPx,
                            currentTab = activeTab,
                            context = context,
                            onSelectTab = onTabSelected,
                            onSwitchProtocol = onSwitchProtocol,
                            dragOffsetX = dragOffsetX,
                        )
                    },
                ),
        ) {
            val tabWidth = maxWidth / tabs.size
            val pillColor = if (swipeProgress > 1.5f) vpnColors.primary else warpColors.primary
            // The pill sits under the tab the pager shows, sliding with the swipe.
            Box(
                modifier = Modifier
                    .width(tabWidth)
                    .fillMaxHeight()
                    .offset(x = tabWidth * swipeProgress.coerceIn(0f, (tabs.size - 1).toFloat()))
                    .graphicsLayer { translationX = -dragOffsetX.value * 0.15f }
                    .padding(3.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(pillColor.copy(alpha = 0.18f))
                    .border(1.dp, pillColor.copy(alpha = 0.45f), RoundedCornerShape(11.dp)),
            )
            Row(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
                tabs.forEach { tab ->
                    val selected = tab == activeTab
                    val colors = if (tab == HomeScreenTab.VPN) vpnColors else warpColors
                    Box(
                        modifier = Modifier
                            .width(tabWidth)
                            .fillMaxHeight()
                            .clickable { selectTab(tab) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = when (tab) {
                                HomeScreenTab.MTPROTO -> "MTProto"
                                HomeScreenTab.SOCKS5 -> "SOCKS5"
                                HomeScreenTab.VPN -> "VPN"
                            },
                            color = if (selected) colors.light else textMuted,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Black else FontWeight.SemiBold,
                            letterSpacing = 0.8.sp,
                        )
                    }
                }
            }
        }

        // The uplink of the shown tab: a proxy tab names its worker (or the anycast CDN), the VPN
        // tab its WARP uplink. A tap opens the uplink details or the VPN server list.
        val isVpnTab = activeTab == HomeScreenTab.VPN
        val usesWorker = when (activeTab) {
            HomeScreenTab.MTPROTO -> useWorkerMtproto
            HomeScreenTab.SOCKS5 -> socks5UplinkMode == 0
            HomeScreenTab.VPN -> false
        }
        val tabWorker = when (activeTab) {
            HomeScreenTab.MTPROTO -> activeWorkerMtproto
            HomeScreenTab.SOCKS5 -> activeWorkerSocks5
            HomeScreenTab.VPN -> null
        } ?: activeWorker
        val chipColors = if (isVpnTab) vpnColors else warpColors
        val label = when {
            isVpnTab -> if (warpProfile != null) vpnUplinkMode.displayName else "WARP · —"
            usesWorker -> uplinkMode.displayName.substringBefore(" ·") + " · " + (tabWorker?.name ?: "—")
            else -> "Anycast CDN"
        }
        Row(
            modifier = Modifier
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(50))
                .clickable { if (isVpnTab) onOpenVpnServers() else onToggleWarpDetails() }
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DornelioIcon(
                if (isVpnTab) R.drawable.ic_globe else R.drawable.ic_global_anycast,
                Modifier.size(14.dp),
                null,
                chipColors.primary,
            )
            Text(
                text = label,
                color = textWhite.copy(alpha = 0.8f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
