/*
 * Renders the VPN server picker sheet: a custom-profile entry, an AUTO entry that shows the server
 * the current strategy would pick, and one card per built-in server, plus a panel for AUTO
 * strategy settings. One snapshot map of RTTs keyed by server id drives everything shown about
 * latency. It is pre-filled from cached pings, refreshed by triggerAutoPing, and read by
 * selectedServerId for the AUTO card and by calculateServerLoad for each server card's load meter.
 * Every selection first asks the VPN service to disconnect when it is connected or disconnecting,
 * then writes the choice to prefs in a coroutine and dismisses the sheet. AnimatedContent slides
 * between the list and settings views, and BackHandler leads from settings back to the list.
 */
package com.dornelio.tgproxy.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SettingsEthernet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.BuiltinVpnServerItem
import com.dornelio.tgproxy.core.BuiltinVpnServers
import com.dornelio.tgproxy.core.PingProber
import com.dornelio.tgproxy.service.VpnAutoSelectStrategy
import com.dornelio.tgproxy.ui.icon.AutoSelectBadgeIcon
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.VpnUiState
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Owns all state the two panels share: the view switch, the ping flag and the ping map. These live
 * above AnimatedContent, so switching panels does not reset pings that have already been measured.
 */
@Composable
fun VpnServerSelectorBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // The application singleton supplies both prefsManager, which holds the selection, and
    // warpProfileManager, which caches pings and resolves the AUTO server.
    val app = DornelioApplication.instance
    val scope = rememberCoroutineScope()
    val c = LocalProtocolColors.current
    val primaryColor = c.primary

    // ── Prefs ────────────────────────────────────────────────
    val selectedBuiltinId by app.prefsManager.vpnSelectedBuiltinServerIdFlow.collectAsState()
    // Compared below only with == true and != true, so any other value is treated as "custom
    // profile not active".
    val isCustomActive by app.prefsManager.vpnUseCustomProfileFlow.collectAsState()
    // Service-wide connection state. The select handlers read it when tapped to decide whether a
    // disconnect request must go out before the pref changes.
    val vpnState by com.dornelio.tgproxy.service.DornelioVpnService.vpnState.collectAsState()
    // Chooses which panel AnimatedContent shows. It is a plain remember, so every new entry of the
    // sheet starts on the LIST panel.
    val currentView = remember { mutableStateOf(ServerSelectorView.LIST) }
    val backdropColor = Color.Black.copy(alpha = 0.32f)
    // ── Ping state ───────────────────────────────────────────
    val isPinging = remember { mutableStateOf(false) }
    // Server id to RTT in ms. Positive values are measured RTTs, and -1 is the failure marker
    // written by triggerAutoPing. Because it is a snapshot map, cards that read an entry recompose
    // when that entry changes.
    val pingMap   = remember { mutableStateMapOf<String, Long>() }

    // Back from the settings panel returns to the server list
    BackHandler(enabled = currentView.value == ServerSelectorView.AUTO_SETTINGS) {
        // Enabled only in AUTO_SETTINGS. On the LIST panel a back press is left to other handlers
        // instead of being consumed here.
        currentView.value = ServerSelectorView.LIST
    }

    // ── Pre-fill from cache ──────────────────────────────────
    LaunchedEffect(Unit) {
        // Only positive cached RTTs are copied, so a cached failure never shows as a latency.
        // Fresh results from triggerAutoPing later overwrite these entries for the same ids.
        app.warpProfileManager.getAllServerPings().forEach { (id, rtt) ->
            if (rtt > 0) pingMap[id] = rtt
        }
    }

    // Pings all built-in servers: one batch probe first, then a direct probe for each server the batch missed
    fun triggerAutoPing() = triggerAutoPing(scope, isPinging, pingMap, app)

    // ── Auto-ping on open ────────────────────────────────────
    LaunchedEffect(Unit) {
        // triggerAutoPing returns at once after launching into the remembered scope. That scope is
        // cancelled when the sheet leaves composition, which also stops a probe still in progress.
        triggerAutoPing()
    }

    // This maxHeight matches the heightIn(max = 480.dp) on the content Column, so the sheet and
    // its content share one height cap.
    DornelioModalBottomSheet(
        onDismissRequest = onDismiss,
        scrimColor = Color.Black.copy(alpha = 0.5f),
        maxHeight = 480.dp
    ) {
        // Direction depends on the target. Going to settings, the new panel enters from a third of
        // its width on the right while the old one leaves to the left, and returning mirrors this.
        // Fade-in lasts 220 ms and fade-out 180 ms. SizeTransform springs the height between the
        // two panels of different size without clipping them mid-animation.
        androidx.compose.animation.AnimatedContent(
            targetState = currentView.value,
            transitionSpec = {
                if (targetState == ServerSelectorView.AUTO_SETTINGS) {
                    (androidx.compose.animation.slideInHorizontally(
                        initialOffsetX = { it / 3 }
                    ) + androidx.compose.animation.fadeIn(
                        animationSpec = androidx.compose.animation.core.tween(220)
                    )).togetherWith(
                        androidx.compose.animation.slideOutHorizontally(
                            targetOffsetX = { -it / 3 }
                        ) + androidx.compose.animation.fadeOut(
                            animationSpec = androidx.compose.animation.core.tween(180)
                        )
                    ).using(
                        androidx.compose.animation.SizeTransform(clip = false) { _, _ ->
                            androidx.compose.animation.core.spring(dampingRatio = 0.82f, stiffness = 380f)
                        }
                    )
                } else {
                    (androidx.compose.animation.slideInHorizontally(
                        initialOffsetX = { -it / 3 }
                    ) + androidx.compose.animation.fadeIn(
                        animationSpec = androidx.compose.animation.core.tween(220)
                    )).togetherWith(
                        androidx.compose.animation.slideOutHorizontally(
                            targetOffsetX = { it / 3 }
                        ) + androidx.compose.animation.fadeOut(
                            animationSpec = androidx.compose.animation.core.tween(180)
                        )
                    ).using(
                        androidx.compose.animation.SizeTransform(clip = false) { _, _ ->
                            androidx.compose.animation.core.spring(dampingRatio = 0.82f, stiffness = 380f)
                        }
                    )
                }
            },
            label = "ServerSelectorViewTransition"
        ) { targetView ->
            Column(
                modifier = modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .background(Color(0xFF040404))
                    .padding(bottom = 32.dp)
            ) {
                // Branches on targetView, not currentView.value, so the outgoing panel keeps
                // drawing its own content while it animates away.
                when (targetView) {
                    ServerSelectorView.AUTO_SETTINGS -> {
                        // onBack does the same as the BackHandler above, and onDismiss closes the
                        // whole sheet from inside the settings panel.
                        AutoServerSettingsContent(
                            onDismiss = onDismiss,
                            onBack = { currentView.value = ServerSelectorView.LIST }
                        )
                    }
                    ServerSelectorView.LIST -> {
                        // ── Header ──────────────────────────────────────
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 8.dp)
                        ) {
                            // Header row: icon, title, strategy badge, and the ping control that
                            // sits on the far right.
                            Row(
                                modifier          = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                Icon(
                                    imageVector        = Icons.Rounded.SettingsEthernet,
                                    contentDescription = null,
                                    tint               = primaryColor,
                                    modifier           = Modifier.size(18.dp)
                                )
                                // weight(1f) gives the title only the width left after the badge
                                // and ping control, so a long translation is ellipsized instead of
                                // pushing them off the row.
                                Text(
                                    text       = stringResource(R.string.vpn_server_selector_title),
                                    color      = textWhite,
                                    fontSize   = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                    letterSpacing = 1.sp,
                                    softWrap = false,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )

                                // Auto-select settings toggle
                                val strategy by app.prefsManager.vpnAutoSelectStrategyFlow
                                    .collectAsState()
                                // Shows the active AUTO strategy's title. Tapping it opens the
                                // settings panel, the same target as the AUTO card's configure
                                // badge.
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .border(0.8.dp, primaryColor.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                                        .background(primaryColor.copy(alpha = 0.1f))
                                        .springPress { currentView.value = ServerSelectorView.AUTO_SETTINGS }
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text(
                                        text          = stringResource(strategy.titleRes),
                                        color         = primaryColor,
                                        fontSize      = 9.sp,
                                        fontWeight    = FontWeight.SemiBold,
                                        fontFamily    = FontFamily.Monospace,
                                        letterSpacing = 0.5.sp,
                                        textAlign = TextAlign.Center,
                                        maxLines = 1
                                    )
                                }

                                // While a probe runs, the spinner replaces the tap-to-ping label,
                                // so there is nothing here to tap a second time. triggerAutoPing
                                // also keeps its own guard against overlapping runs.
                                if (isPinging.value) {
                                    CircularProgressIndicator(
                                        color       = primaryColor,
                                        strokeWidth = 1.5.dp,
                                        modifier    = Modifier.size(14.dp)
                                    )
                                } else {
                                    // Tapping the label starts a fresh round of probes. Results
                                    // land in pingMap entry by entry as each server is resolved.
                                    Text(
                                        text          = stringResource(R.string.vpn_server_selector_tap_to_ping),
                                        color         = textMuted,
                                        fontSize      = 9.sp,
                                        fontFamily    = FontFamily.Monospace,
                                        letterSpacing = 0.5.sp,
                                        softWrap = false,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.springPress { triggerAutoPing() }
                                    )
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            HorizontalDivider(color = amoledBorder, thickness = 0.8.dp)
                        }

                        // ── Server list ────────────────────────────────
                        LazyColumn(
                            modifier            = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(horizontal = 20.dp),
                            contentPadding      = PaddingValues(vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // ── Custom Profile item (at the top) ──────────────────
                            item {
                                // Exactly true is required for the custom entry to count as
                                // selected, matching the != true checks on the other entries.
                                val isCustomSelected = isCustomActive == true
                                val customBorderColor = if (isCustomSelected) primaryColor else amoledBorder
                                val customBorderWidth = if (isCustomSelected) 1.5.dp else 0.8.dp

                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(10.dp))
                                        .border(customBorderWidth, customBorderColor, RoundedCornerShape(10.dp))
                                        .background(if (isCustomSelected) primaryColor.copy(alpha = 0.03f) else Color.Transparent)
                                        .springPress {
                                            // The disconnect request is sent only when the tunnel
                                            // is up or going down. In any other state the handler
                                            // goes straight to saving the pref. The AUTO card and
                                            // the server cards repeat the same pattern.
                                            if (vpnState == VpnUiState.CONNECTED || vpnState == VpnUiState.DISCONNECTING) {
                                                val intent = android.content.Intent(context, com.dornelio.tgproxy.service.DornelioVpnService::class.java).apply {
                                                    action = com.dornelio.tgproxy.service.DornelioVpnService.ACTION_DISCONNECT_VPN
                                                }
                                                context.startService(intent)
                                            }
                                            // The pref write is launched and the sheet is
                                            // dismissed right away, without waiting for the write
                                            // to finish.
                                            scope.launch { app.prefsManager.isVpnUseCustomProfile = true }
                                            onDismiss()
                                        }
                                        .padding(horizontal = 10.dp, vertical = 7.dp)
                                ) {
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(4.dp),
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                                        ) {
                                            ServerGridIcon(isSelected = isCustomSelected, primaryColor = primaryColor)
                                            Text(
                                                text = stringResource(R.string.server_auto),
                                                color = if (isCustomSelected) primaryColor else textWhite,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Bold,
                                                fontFamily = FontFamily.Monospace,
                                                letterSpacing = 0.1.sp,
                                                softWrap = false,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                            Spacer(Modifier.weight(1f))

                                            // Small indicator dot
                                            SelectionDot(isCustomSelected, primaryColor)
                                        }
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.SpaceBetween
                                        ) {
                                            Text(
                                                text  = "Quad9 / Cloudflare DNS resolvers",
                                                modifier = Modifier.weight(1f),
                                                color = textMuted,
                                                fontSize = 9.5.sp,
                                                fontFamily = FontFamily.Monospace,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                softWrap = false
                                            )
                                        }
                                    }
                                }
                            }

                            item {
                                // Collected again inside this item, so the AUTO card's resolved
                                // server follows strategy changes made in the settings panel.
                                val strategy by app.prefsManager.vpnAutoSelectStrategyFlow.collectAsState()
                                // toMap() reads every entry of the snapshot map, so this item
                                // recomposes whenever any ping changes. Only a plain copy is
                                // handed to selectedServerId, which drops -1 failures before
                                // resolving.
                                val bestServerId = selectedServerId(
                                    servers = BuiltinVpnServers.ALL,
                                    currentPings = pingMap.toMap(),
                                    strategy = strategy
                                )
                                // Can be null if the resolved id is absent from ALL. In that case
                                // the card shows its fallback line instead of a route name.
                                val actualBestServer = BuiltinVpnServers.ALL.find { it.id == bestServerId }
                                // takeIf drops the -1 failure marker, so the card shows no ms
                                // figure rather than a negative one.
                                val rttMs = pingMap[bestServerId]?.takeIf { it > 0L }
                                // AUTO counts as selected only when the custom profile is not
                                // active and the stored built-in id is AUTO_SERVER_ID itself, not
                                // whichever server AUTO currently resolves to.
                                val isAutoSelected = isCustomActive != true && selectedBuiltinId == BuiltinVpnServers.AUTO_SERVER_ID

                                AutoServerCard(
                                    isSelected = isAutoSelected,
                                    primaryColor = primaryColor,
                                    bestServer = actualBestServer,
                                    bestRttMs = rttMs,
                                    isPinging = isPinging.value,
                                    onOpenSettings = { currentView.value = ServerSelectorView.AUTO_SETTINGS },
                                    onSelect = {
                                        if (vpnState == VpnUiState.CONNECTED || vpnState == VpnUiState.DISCONNECTING) {
                                            // Same disconnect-before-switch step as the custom
                                            // entry, sent only while CONNECTED or DISCONNECTING.
                                            val intent = android.content.Intent(context, com.dornelio.tgproxy.service.DornelioVpnService::class.java).apply {
                                                action = com.dornelio.tgproxy.service.DornelioVpnService.ACTION_DISCONNECT_VPN
                                            }
                                            context.startService(intent)
                                        }
                                        scope.launch {
                                            // Writes the AUTO id and then clears the custom flag,
                                            // so the built-in selection is in place when the
                                            // custom profile is switched off.
                                            app.prefsManager.selectedBuiltinServerId = BuiltinVpnServers.AUTO_SERVER_ID
                                            app.prefsManager.isVpnUseCustomProfile = false
                                        }
                                        onDismiss()
                                    }
                                )
                            }

                            // One card per built-in server, in the order of BuiltinVpnServers.ALL.
                            items(BuiltinVpnServers.ALL) { server ->
                                val isServerSelected = isCustomActive != true && (server.id == selectedBuiltinId)
                                // May be -1 after a failed probe or null before any result.
                                // BuiltinServerCard and calculateServerLoad treat both the same as
                                // no measurement.
                                val rttMs = pingMap[server.id]
                                BuiltinServerCard(
                                    server        = server,
                                    isSelected    = isServerSelected,
                                    primaryColor  = primaryColor,
                                    rttMs         = rttMs,
                                    onSelect = {
                                        if (vpnState == VpnUiState.CONNECTED || vpnState == VpnUiState.DISCONNECTING) {
                                            // Same disconnect-before-switch step, after which this
                                            // server's id becomes the stored selection.
                                            val intent = android.content.Intent(context, com.dornelio.tgproxy.service.DornelioVpnService::class.java).apply {
                                                action = com.dornelio.tgproxy.service.DornelioVpnService.ACTION_DISCONNECT_VPN
                                            }
                                            context.startService(intent)
                                        }
                                        scope.launch {
                                            // Stores the concrete id, which also moves the
                                            // selection mark off AUTO, because isAutoSelected
                                            // needs AUTO_SERVER_ID.
                                            app.prefsManager.selectedBuiltinServerId = server.id
                                            app.prefsManager.isVpnUseCustomProfile = false
                                        }
                                        onDismiss()
                                    }
                                )
                            }

                        }
                    }
                }
            }
        }
    }
}

// Pings all built-in servers: one batch probe first, then a direct probe for each server the batch missed
internal fun triggerAutoPing(
    scope: CoroutineScope,
    isPinging: MutableState<Boolean>,
    pingResults: SnapshotStateMap<String, Long>,
    app: DornelioApplication
) {
    // The flag is checked and set on the caller's thread before anything is launched. This is what
    // stops the open-time call and a tap on tap-to-ping from starting two runs at once.
    if (isPinging.value) return
    isPinging.value = true
    scope.launch {
        try {
            val servers = BuiltinVpnServers.ALL
            // All endpoints are joined with commas into one argument, so the batch probe covers
            // every server in a single call.
            val endpointsCsv = servers.joinToString(",") { it.endpoint }
            // The batch call runs on the IO dispatcher. Its result is parsed as a JSON array of
            // objects with endpoint and rtt_ms fields.
            val probeJson = withContext(Dispatchers.IO) {
                PingProber.probeEndpointsJson(endpointsCsv)
            }
            // Keyed by endpoint string, not server id. The loop below maps results back to servers
            // through s.endpoint.
            val resultMap = LinkedHashMap<String, Long>()
            // Any parse failure is swallowed. resultMap then keeps whatever entries were read
            // before the error, possibly none, and every server without an entry falls through to
            // a direct probe.
            try {
                val arr = JSONArray(probeJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val ep = obj.optString("endpoint", "")
                    // A missing rtt_ms reads as -1 and is skipped. An rtt of 0 is kept here but
                    // rejected by the > 0 check below, so that server is probed again directly.
                    val rtt = obj.optLong("rtt_ms", -1L)
                    if (ep.isNotBlank() && rtt >= 0L) {
                        resultMap[ep] = rtt
                    }
                }
            } catch (ignored: Exception) {
            }
            // Runs one server at a time, and each direct probe is awaited before the next starts,
            // so batch misses add up in total time. Example: if the batch returns endpoint A at 42
            // ms and nothing for B, A gets 42 with no further call, and B gets
            // PingProber.probe(B).
            for (s in servers) {
                val rtt = resultMap[s.endpoint]
                if (rtt != null && rtt > 0L) {
                    pingResults[s.id] = rtt
                    // Only successful RTTs are written to the cache. Failures stay in the
                    // on-screen map and are never cached.
                    app.warpProfileManager.recordServerPing(s.id, rtt)
                    continue
                }
                val direct = withContext(Dispatchers.IO) {
                    PingProber.probe(s)
                }
                // A probe needs both success and a positive raw RTT to count. Anything else is
                // treated as a failure.
                if (direct.success && direct.rawRttMs > 0L) {
                    pingResults[s.id] = direct.rawRttMs
                    app.warpProfileManager.recordServerPing(s.id, direct.rawRttMs)
                } else {
                    // -1 marks a failure for the UI only. The cards hide it, and selectedServerId
                    // filters it out before resolving.
                    pingResults[s.id] = -1L
                }
            }
        } catch (ignored: Exception) {
        } finally {
            // Runs on normal completion, on a swallowed exception and on cancellation alike, so
            // the header spinner always gives way to the tap-to-ping label. An exception stops the
            // loop, and servers not yet reached keep their previous values.
            isPinging.value = false
        }
    }
}

/**
 * Card for the AUTO entry. Tapping the card body selects AUTO, while the configure badge inside it
 * carries its own springPress that opens the settings panel.
 */
@Composable
internal fun AutoServerCard(
    isSelected: Boolean,
    primaryColor: Color,
    bestServer: BuiltinVpnServerItem?,
    bestRttMs: Long?,
    isPinging: Boolean,
    onOpenSettings: () -> Unit,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier
) {
    val app = DornelioApplication.instance
    // Reads the strategy itself instead of taking it as a parameter, so the bottom line shows the
    // current strategy title from prefs.
    val strategy by app.prefsManager.vpnAutoSelectStrategyFlow.collectAsState()
    val borderColor = if (isSelected) primaryColor else amoledBorder
    val borderWidth = if (isSelected) 1.5.dp else 0.8.dp
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(10.dp))
            .background(if (isSelected) primaryColor.copy(alpha = 0.04f) else Color.Transparent)
            .springPress(onSelect)
            .padding(horizontal = 10.dp, vertical = 7.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The badge icon stays in the accent colour whether or not the card is selected.
                // Only the title and border change with selection.
                AutoSelectBadgeIcon(accentColor = primaryColor)
                Text(
                    text = stringResource(R.string.vpn_auto_select_badge),
                    color = if (isSelected) primaryColor else textWhite,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                
                // The configure badge is its own press target, handing onOpenSettings to
                // springPress separately from the card's onSelect.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .border(0.8.dp, primaryColor.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                        .background(primaryColor.copy(alpha = 0.08f))
                        .springPress(onOpenSettings)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text          = stringResource(R.string.vpn_auto_select_configure),
                        color         = primaryColor,
                        fontSize      = 9.sp,
                        fontWeight    = FontWeight.SemiBold
                    )
                }

                // The weighted spacer pushes the RTT and the selection dot to the right edge of
                // the row.
                Spacer(Modifier.weight(1f))

                // Shown only for a positive RTT. A null or failed best ping leaves just the dot.
                if (bestRttMs != null && bestRttMs > 0L) {
                    Text(
                        text = stringResource(R.string.unit_ms_format, bestRttMs),
                        color = Color(0xFF10B981),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                SelectionDot(isSelected, primaryColor)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Priority order: while pinging, the measuring text wins even if a best server is
                // already known. Otherwise the route line shows bestServer.name as it is, and the
                // fallback appears only when no server was resolved.
                Text(
                    text = when {
                        isPinging -> stringResource(R.string.vpn_auto_measuring)
                        bestServer != null -> stringResource(R.string.vpn_auto_route_format, bestServer.name)
                        else -> stringResource(R.string.vpn_auto_best_fallback)
                    },
                    modifier = Modifier.weight(1f, fill = false),
                    color = textMuted,
                    fontSize = 9.5.sp,
                    fontFamily = FontFamily.Default,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Repeats the strategy title from the header badge on the card's second line.
                Text(
                    text = stringResource(strategy.titleRes),
                    color = primaryColor.copy(alpha = 0.85f),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Card for one built-in server: flag, localized name, RTT and selection dot on the first row, then
 * a type description and a load meter on the second.
 */
@Composable
internal fun BuiltinServerCard(
    server        : BuiltinVpnServerItem,
    isSelected    : Boolean,
    primaryColor  : Color,
    rttMs         : Long?,
    onSelect      : () -> Unit,
    modifier      : Modifier = Modifier
) {
    val borderColor = if (isSelected) primaryColor else amoledBorder
    val borderWidth = if (isSelected) 1.5.dp else 0.8.dp

    // Compute simulated server load percentage (derived from RTT and server id)
    val loadInfo = remember(server.id, rttMs) {
        calculateServerLoad(server, rttMs, primaryColor)
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(10.dp))
            .background(if (isSelected) primaryColor.copy(alpha = 0.03f) else Color.Transparent)
            .springPress(onSelect)
            .padding(horizontal = 10.dp, vertical = 7.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Top Row: inline layout with flag, name, RTT, and small selection dot
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Localized Country flag indicator
                CountryFlagBadge(
                    countryCode = server.countryCode,
                    modifier = Modifier.size(width = 20.dp, height = 13.dp),
                    accentColor = primaryColor
                )

                // Server Name
                Text(
                    text          = getLocalizedBuiltinServerName(server.name),
                    modifier      = Modifier.weight(1f),
                    color         = if (isSelected) primaryColor else textWhite,
                    fontSize      = 12.sp,
                    fontWeight    = FontWeight.Bold,
                    maxLines      = 1,
                    overflow      = TextOverflow.Ellipsis
                )

                // RTT text
                if (rttMs != null && rttMs > 0L) {
                    // Coloured with the load band's colour, so the RTT figure and the meter always
                    // show the same colour.
                    Text(
                        text = stringResource(R.string.unit_ms_format, rttMs),
                        color = loadInfo.color,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // Selection dot
                SelectionDot(isSelected, primaryColor)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Server type description
                Text(
                    text = when {
                        // isTel is checked before isAnycast, so a server flagged as both gets the
                        // telegram description and the highlight colour.
                        server.isTel -> stringResource(R.string.vpn_server_desc_telegram)
                        server.isAnycast -> stringResource(R.string.vpn_server_desc_anycast)
                        else -> stringResource(R.string.vpn_server_desc_dedicated)
                    },
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (server.isTel) Color(0xFFF59E0B) else textMuted,
                    fontSize = 9.5.sp,
                    fontFamily = FontFamily.Default,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Right side: Micro Load Meter and load label
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Lights 0 to 3 segments from the band computed in calculateServerLoad. With
                    // no RTT the count is 0 and the meter shows only dim segments.
                    MicroLoadMeter(segmentsLit = loadInfo.segmentCount, activeColor = loadInfo.color)
                    // A null labelRes means no usable RTT, which shows the waiting text. Otherwise
                    // the format resource receives the percentage.
                    Text(
                        text = loadInfo.labelRes?.let { stringResource(it, loadInfo.percentage) } ?: stringResource(R.string.vpn_server_load_waiting),
                        color = loadInfo.color,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Tiny three-segment Load Meter, colored adaptively based on capacity count.
 */
@Composable
private fun MicroLoadMeter(
    segmentsLit: Int,
    activeColor: Color,
    modifier: Modifier = Modifier
) {
    // Three fixed segments laid out 2 dp apart, each 4 by 7 dp.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // A segment is lit when its index is at most segmentsLit. A count of 0 lights none, and
        // any count above 3 lights all three.
        for (i in 1..3) {
            val isLit = i <= segmentsLit
            Box(
                modifier = Modifier
                    .size(width = 4.dp, height = 7.dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(
                        if (isLit) activeColor
                        else textMuted.copy(alpha = 0.2f)
                    )
            )
        }
    }
}

/**
 * Generates a stable, simulated load percentage for the node from its RTT band and an id-based seed.
 */
private fun calculateServerLoad(
    server: BuiltinVpnServerItem,
    rttMs: Long?,
    primaryColor: Color
): ServerLoadInfo {
    // A null RTT and the -1 failure marker both produce the empty result: 0 %, no label, muted
    // colour and no lit segments.
    if (rttMs == null || rttMs <= 0L) {
        return ServerLoadInfo(0, null, textMuted, 0)
    }

    // Stable per-server offset in 0..6
    val seed = server.id.hashCode().and(0x7FFFFFFF) % 7
    
    // Calculate percentage based on RTT bands
    val percentage: Int = when {
        // The bands meet with no gaps: below 95, 95 to 140, 141 to 195, 196 to 260, and above 260
        // ms. The top three widen the spread by doubling the seed. Example: seed 3 at 120 ms gives
        // 10 + 3 = 13 %.
        rttMs < 95L -> {
            7 + seed // 7-13%
        }
        rttMs in 95..140 -> {
            10 + seed // 10-16%
        }
        rttMs in 141..195 -> {
            14 + (seed * 2) // 14-26%
        }
        rttMs in 196..260 -> {
            24 + (seed * 2) // 24-36%
        }
        else -> {
            // Only this band can pass 45 %. Seeds 0 to 3 give 38, 40, 42 and 44 (two segments),
            // and seeds 4 to 6 give 46, 48 and 50 (three segments).
            38 + (seed * 2) // 38-50%
        }
    }

    // Apply visual classifications based on calculated percentage
    val pair = when {
        // Both of the first two cases light one segment and differ only in colour. Example: seed 5
        // at 200 ms gives 24 + 10 = 34 %, which falls in the 45 % case and lights two segments.
        percentage <= 18 -> Pair(Color(0xFF10B981), 1)
        percentage <= 30 -> Pair(Color(0xFF34D399), 1)
        percentage <= 45 -> Pair(Color(0xFF38BDF8), 2)
        else -> Pair(Color(0xFFF59E0B), 3)
    }
    val pColor = pair.first
    val segmentCount = pair.second

    return ServerLoadInfo(
        percentage = percentage,
        labelRes = R.string.vpn_server_load_format,
        color = pColor,
        segmentCount = segmentCount
    )
}

/**
 * Maps a built-in server name to its localized string; unknown names are returned as is.
 */
@Composable
internal fun getLocalizedBuiltinServerName(name: String): String {
    // Matches the stored name exactly. A name not listed, or one that differs in any character, is
    // returned unchanged and shown as it is.
    return when (name) {
        "Финляндия" -> stringResource(R.string.vpn_country_finland)
        "TEL Финляндия" -> stringResource(R.string.vpn_server_tel_finland)
        "Нидерланды" -> stringResource(R.string.vpn_country_netherlands)
        "TEL Германия" -> stringResource(R.string.vpn_server_tel_germany)
        "Латвия" -> stringResource(R.string.vpn_country_latvia)
        "Польша" -> stringResource(R.string.vpn_country_poland)
        "Германия" -> stringResource(R.string.vpn_country_germany)
        "TEL Польша" -> stringResource(R.string.vpn_server_tel_poland)
        "Франкфурт 2" -> stringResource(R.string.vpn_server_frankfurt_2)
        "Эстония" -> stringResource(R.string.vpn_country_estonia)
        "Россия" -> stringResource(R.string.vpn_country_russia)
        "Франкфурт 1" -> stringResource(R.string.vpn_server_frankfurt_1)
        "Альтернативный" -> stringResource(R.string.vpn_server_name_alt)
        "По умолчанию" -> stringResource(R.string.vpn_server_name_default)
        else -> name
    }
}

/**
 * Id of the server AUTO would pick from the sheet's pings (WarpProfileManager.resolveBestBuiltinServer's rules);
 * the -1 failure marker counts as unknown, like a server never pinged.
 */
private fun selectedServerId(
    servers: List<BuiltinVpnServerItem>,
    currentPings: Map<String, Long>,
    strategy: VpnAutoSelectStrategy
): String = DornelioApplication.instance.warpProfileManager.resolveBestBuiltinServer(currentPings.filterValues { it > 0L }, strategy, servers).id

/** The selection dot of a server card or an AUTO settings row: a ring, filled at its centre when selected. */
@Composable
internal fun SelectionDot(isSelected: Boolean, primaryColor: Color) {
    // A 16 dp ring whose border uses the accent colour when selected and the muted border colour
    // otherwise.
    Box(
        modifier = Modifier
            .size(16.dp)
            .clip(CircleShape)
            .border(1.dp, if (isSelected) primaryColor else amoledBorder, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The 8 dp centre fill is drawn only when selected. An unselected dot stays an empty ring.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(primaryColor)
            )
        }
    }
}

/**
 * 2×2 grid badge of the custom profile item, 20×13 like the flag and AUTO badges beside it.
 */
@Composable
private fun ServerGridIcon(isSelected: Boolean, primaryColor: Color) {
    // The same tint drives the fill at 12 %, the border at 55 % and the cells, so the whole badge
    // switches colour with selection.
    val tint = if (isSelected) primaryColor else textMuted
    Box(
        modifier = Modifier
            .size(width = 20.dp, height = 13.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(tint.copy(alpha = 0.12f))
            .border(0.8.dp, tint.copy(alpha = 0.55f), RoundedCornerShape(3.dp))
            .padding(2.dp)
    ) {
        // The canvas fills the box inside its 2 dp padding, a 16 by 9 dp area in which the four
        // cells are drawn.
        androidx.compose.foundation.Canvas(modifier = Modifier.matchParentSize()) {
            val gap = 1.dp.toPx()
            // Each cell is half of the area minus one gap. Example at 2 px per dp: the 32 by 18 px
            // area with a 2 px gap gives 15 by 8 px cells, placed at x 0 and 17 and at y 0 and 10.
            val cell = androidx.compose.ui.geometry.Size((size.width - gap) / 2f, (size.height - gap) / 2f)
            for (row in 0..1) for (col in 0..1) {
                drawRoundRect(
                    color = tint,
                    topLeft = androidx.compose.ui.geometry.Offset(col * (cell.width + gap), row * (cell.height + gap)),
                    size = cell,
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.dp.toPx())
                )
            }
        }
    }
}
