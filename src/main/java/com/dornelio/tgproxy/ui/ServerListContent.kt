/*
 * Renders one category tab of built-in servers and handles a tap on a server card.
 * ServerCategoryContent wraps its changing inputs in rememberUpdatedState holders and remembers
 * one ServerListContent built from them. That object is rebuilt only when a stable input changes,
 * yet it still reads current selection and VPN state. ServerListContent picks the tab's servers
 * and keys each card by server id. A tap gives haptic feedback, selects the server, shows a toast
 * that depends on connection state, then dismisses.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.BuiltinVpnServers
import com.dornelio.tgproxy.ui.theme.VpnUiState

/**
 * Holds the stable dependencies; the three State fields are read at composition or tap time, so
 * they reflect the latest values without recreating this instance.
 */
private class ServerListContent(
    private val pingMap: SnapshotStateMap<String, Long>,
    private val primaryColor: Color,
    private val isCustomActiveState: State<Boolean>,
    private val selectedBuiltinIdState: State<String>,
    private val haptic: HapticFeedback,
    private val app: DornelioApplication,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val vpnStateState: State<VpnUiState>
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        currentTab: VpnServerCategoryTab
    ) {
        // Recomputed only when the tab changes: ALL uses the full list, the other tabs filter by
        // isTel or isAnycast, so a server with both flags appears in both tabs.
        val activeTabList = remember(currentTab) {
            when (currentTab) {
                VpnServerCategoryTab.ALL -> BuiltinVpnServers.ALL
                VpnServerCategoryTab.TELEGRAM -> BuiltinVpnServers.ALL.filter { it.isTel }
                VpnServerCategoryTab.ANYCAST -> BuiltinVpnServers.ALL.filter { it.isAnycast }
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Keying by id keeps each card's composition state tied to its server rather than to
            // its position in the list.
            activeTabList.forEach { builtinItem ->
                key(builtinItem.id) {
                    // A built-in card shows as selected only while no custom profile is active, so
                    // a leftover selected id highlights nothing then.
                    val isCardSelected =
                        !isCustomActiveState.value && selectedBuiltinIdState.value == builtinItem.id
                    // Null until this server has a ping entry; reading the snapshot map here
                    // recomposes the card when its entry changes.
                    val latestPing = pingMap[builtinItem.id]

                    BuiltinServerCard(
                        builtinItem,
                        isCardSelected,
                        primaryColor,
                        latestPing,
                        {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            app.warpProfileManager.selectBuiltinServer(builtinItem)

                            // Read through the holder at tap time, after the selection call, so
                            // the toast matches the current connection state rather than the state
                            // at composition.
                            if (vpnStateState.value == VpnUiState.CONNECTED) {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.vpn_server_toast_switched, builtinItem.name),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.vpn_server_toast_selected, builtinItem.name),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            onDismiss()
                        }
                    )
                }
            }
        }
    }
}

// The tab content of the server selector: the tab's built-in servers, drawn by ServerListContent.
@Composable
internal fun AnimatedContentScope.ServerCategoryContent(
    tab: VpnServerCategoryTab,
    pingResults: SnapshotStateMap<String, Long>,
    primaryColor: Color,
    isCustomActive: Boolean,
    selectedBuiltinId: String,
    haptic: HapticFeedback,
    app: DornelioApplication,
    context: Context,
    onDismiss: () -> Unit,
    vpnState: VpnUiState
) {
    // These holders let the remembered ServerListContent see new selection and VPN state without
    // being rebuilt.
    val isCustomActiveState = rememberUpdatedState(isCustomActive)
    val selectedBuiltinIdState = rememberUpdatedState(selectedBuiltinId)
    val vpnStateState = rememberUpdatedState(vpnState)
    // The State holders stay the same objects across recompositions, so only the plain inputs need
    // to be keys here.
    val content = remember(pingResults, primaryColor, haptic, app, context, onDismiss) {
        ServerListContent(
            pingResults, primaryColor, isCustomActiveState, selectedBuiltinIdState,
            haptic, app, context, onDismiss, vpnStateState
        )
    }
    // Passes this scope and the tab; the tab then keys the remembered filtered list.
    content(this, tab)
}
