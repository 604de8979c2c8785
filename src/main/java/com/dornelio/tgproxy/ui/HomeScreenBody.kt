/*
 * Draws the upper part of the home screen, top to bottom: an optional grab handle, a 38dp header
 * bar, a Telegram channel button and the protocol switcher. The function keeps no state of its own
 * apart from a remembered interaction source. Taps either call the callbacks it is given or set
 * dialog and sheet flags that the caller owns. A tab tap in the switcher becomes a pager page
 * index and is scrolled through the caller's coroutine scope, while the highlighted tab comes from
 * displayTab.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.core.ReleaseInfo
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.core.WarpProfile
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.service.SleepTimerState
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.adaptiveContainerWidth
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stateless apart from the grab handle's interaction source, so it is safe to recompose freely.
 * The pager, the tab and the dialog flags all belong to the caller, which must pass the same
 * MutableState objects that its dialogs and sheets observe.
 */
@Composable
internal fun HomeScreenBody(
    displayTab: HomeScreenTab,
    activeWorker: WorkerProfile?,
    activeWorkerMtproto: WorkerProfile?,
    activeWorkerSocks5: WorkerProfile?,
    protoColors: ProtocolColors,
    effectiveVpnColors: ProtocolColors,
    warpProfile: WarpProfile?,
    pagerProgress: Float,
    isWorkerSwipeEnabled: Boolean,
    haptic: HapticFeedback,
    activeTab: MutableState<HomeScreenTab>,
    onOpenLogs: () -> Unit,
    onOpenHistory: () -> Unit,
    showSleepTimerDialog: MutableState<Boolean>,
    timerState: SleepTimerState?,
    onOpenUpdate: () -> Unit,
    updateInfo: ReleaseInfo?,
    onOpenSnake: () -> Unit,
    onOpenAiChat: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenTelegramChannel: () -> Unit,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    isSwitching: Boolean,
    onSwitchProtocol: (ProxyMode) -> Unit,
    onOpenWorkerManager: (ProxyMode) -> Unit,
    uplinkMode: UplinkMode,
    vpnUplinkMode: UplinkMode,
    showUplinkStateDialog: MutableState<Boolean>,
    showVpnServerSelectorSheet: MutableState<Boolean>,
    useWorkerMtproto: Boolean,
    socks5UplinkMode: Int,
) {
    // Everything stacks in one horizontally centered column, capped through adaptiveContainerWidth
    // at 600dp and placed below the status bar.
    Column(
        modifier = Modifier
            .adaptiveContainerWidth(maxWidth = 600.dp)
            .statusBarsPadding()
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When swiping between workers is disabled, the handle is left out entirely and nothing
        // takes its place, so the header bar moves up by the handle's height and its 3dp bottom
        // padding.
        if (isWorkerSwipeEnabled) {
            // Grab handle: opens the worker manager for the protocol of the current tab
            val grabInteractionSource = remember { MutableInteractionSource() }
            // A 36dp by 3.5dp pill. With indication set to null, a tap shows no ripple, so the
            // haptic tick is the only feedback.
            Box(
                modifier = Modifier
                    .padding(bottom = 3.dp)
                    .width(36.dp)
                    .height(3.5.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(textMuted.copy(alpha = 0.32f))
                    .clickable(
                        interactionSource = grabInteractionSource,
                        indication = null,
                    ) {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        // The mode comes from activeTab.value at tap time, not from displayTab.
                        // SOCKS5 maps to ProxyMode.SOCKS5 and every other tab maps to
                        // ProxyMode.MTPROTO, so on the VPN tab the handle opens the MTProto worker
                        // manager.
                        onOpenWorkerManager(
                            if (
                                activeTab.value
                                    == HomeScreenTab.SOCKS5
                            ) {
                                ProxyMode.SOCKS5
                            } else {
                                ProxyMode.MTPROTO
                            },
                        )
                    },
            )
        }
        // The Box stacks three rows aligned start, center and end. The title stays truly centered
        // whatever the widths of the side rows, but nothing keeps the rows from overlapping.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every header icon button in both side rows fires a LongPress haptic before it
                // acts.
                IconButton(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onOpenLogs()
                }, modifier = Modifier.size(36.dp)) {
                    logsIcon()
                }
                IconButton(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onOpenHistory()
                }, modifier = Modifier.size(36.dp)) {
                    historyIcon()
                }
                // This button calls no callback. It only sets the caller's sleep-timer dialog flag
                // to true, and the icon is given timerState and the protocol colors to draw with.
                IconButton(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    showSleepTimerDialog.value = true
                }, modifier = Modifier.size(36.dp)) {
                    timerIcon(protoColors, timerState)
                }
            }

            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Dornelio",
                    color = textWhite,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.6.sp,
                    textAlign = TextAlign.Center,
                )
                // A null updateInfo counts as no update. The badge gets a fixed version string
                // plus onOpenUpdate, so the badge and the right-side update button lead to the
                // same place.
                val hasAppUpdate = updateInfo?.isUpdateAvailable() ?: false
                HomeScreenVersionBadge(
                    "2.1.3",
                    protoColors.primary,
                    hasAppUpdate,
                    onOpenUpdate,
                )
            }

            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onOpenSnake()
                }, modifier = Modifier.size(36.dp)) {
                    snakeIcon(protoColors)
                }
                IconButton(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onOpenAiChat()
                }, modifier = Modifier.size(36.dp)) {
                    aiChatIcon()
                }
                // This is the same check as the one in the center row, repeated here because that
                // value is scoped to the other Row's lambda.
                val hasAppUpdate = updateInfo?.isUpdateAvailable() ?: false
                IconButton(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onOpenUpdate()
                }, modifier = Modifier.size(36.dp)) {
                    updateIcon(hasUpdate = hasAppUpdate)
                }
                IconButton(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onOpenSettings()
                }, modifier = Modifier.size(36.dp)) {
                    settingsIcon()
                }
            }
        }
        // The 2dp and 3dp spacers set the gaps around the channel button.
        Spacer(Modifier.height(2.dp))

        TelegramChannelCapsuleButton(onClick = onOpenTelegramChannel)

        Spacer(Modifier.height(3.dp))

        // The switcher shows displayTab as active. Its tab taps never write activeTab; they only
        // move the pager, so the tab shown follows the pager.
        ProtocolSwitcherHeader(
            activeTab = displayTab,
            onTabSelected = { newTab ->
                // Pager page order: MTProto, SOCKS5, VPN
                val targetPage =
                    when (newTab) {
                        // These indexes must match the pager's page order. If the pages are
                        // reordered, a tab tap lands on the wrong page.
                        HomeScreenTab.MTPROTO -> 0
                        HomeScreenTab.SOCKS5 -> 1
                        // For example, tapping VPN while the pager is on page 0 gives targetPage
                        // 2, and a scroll is launched.
                        HomeScreenTab.VPN -> 2
                    }
                if (pagerState.currentPage != targetPage) {
                    // A tap on the page that is already current launches nothing. Otherwise the
                    // scroll runs in the caller's coroutineScope, so the click handler returns at
                    // once.
                    coroutineScope.launch { scrollToTargetPage(pagerState, targetPage) }
                }
            },
            activeWorker = activeWorker,
            activeWorkerMtproto = activeWorkerMtproto,
            activeWorkerSocks5 = activeWorkerSocks5,
            warpColors = protoColors,
            vpnColors = effectiveVpnColors,
            isSwitching = isSwitching,
            onSwitchProtocol = onSwitchProtocol,
            onOpenWorkerManager = onOpenWorkerManager,
            uplinkMode = uplinkMode,
            vpnUplinkMode = vpnUplinkMode,
            warpProfile = warpProfile,
            onToggleWarpDetails = remember { { showUplinkStateDialog.value = true } },
            onOpenVpnServers = remember { { showVpnServerSelectorSheet.value = true } },
            useWorkerMtproto = useWorkerMtproto,
            socks5UplinkMode = socks5UplinkMode,
            swipeProgress = pagerProgress,
        )
    }
}
