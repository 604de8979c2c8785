/*
 * Renders the body of the server selector sheet, which animates between a server list and an AUTO
 * settings page according to targetView. The list view keeps its own tab and scroll state, offers
 * a manual ping refresh, and shows an AUTO card for the best builtin server with that server's
 * latest round-trip time. Each tab's content is passed to ServerCategoryContent. Navigation only
 * writes currentView and never reads it, so the page changes only when the caller passes the new
 * value back as targetView. pingResults and isPinging are outside state shared with
 * triggerAutoPing and the child composables. Selecting AUTO goes through app.warpProfileManager,
 * shows a toast that depends on vpnState, then calls onDismiss.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.VpnUiState
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.fadingEdges
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.CoroutineScope

/**
 * Внутреннее содержимое BottomSheet выбора сервера с поддержкой анимированного переключения
 * между списком серверов и настройками AUTO.
 */
@Composable
internal fun ColumnScope.VpnServerSelectorBottomSheetContent(
    targetView: ServerSelectorView,
    primaryColor: Color,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    app: DornelioApplication,
    isCustomActive: Boolean,
    selectedBuiltinId: String,
    pingResults: SnapshotStateMap<String, Long>,
    isPinging: MutableState<Boolean>,
    currentView: MutableState<ServerSelectorView>,
    onDismiss: () -> Unit,
    context: Context,
    vpnState: VpnUiState,
    modifier: Modifier = Modifier
) {
    // The outgoing page fades out over 90 ms, and the incoming page waits 90 ms before fading in
    // over 220 ms, so the two never cross-fade at full opacity. The incoming page grows from 0.92
    // scale while the outgoing one grows to 1.05. The lambda must branch on its own view parameter
    // and not on targetView, because during a transition both the old and new states are composed
    // at the same time.
    AnimatedContent(
        targetState = targetView,
        transitionSpec = {
            (fadeIn(animationSpec = tween(220, delayMillis = 90, easing = LinearOutSlowInEasing)) + scaleIn(initialScale = 0.92f)) togetherWith
                    (fadeOut(animationSpec = tween(90, easing = FastOutLinearInEasing)) + scaleOut(targetScale = 1.05f))
        },
        label = "ServerSelectorNavigation"
    ) { view ->
        when (view) {
            ServerSelectorView.LIST -> {
                // This state lives inside the LIST branch of AnimatedContent. After a trip to
                // AUTO_SETTINGS and back, the old LIST content has left composition, so the tab
                // resets to ALL and the scroll position returns to the top.
                var selectedTab by remember { mutableStateOf(VpnServerCategoryTab.ALL) }
                val scrollState = rememberScrollState()

                // При смене вкладки прокручиваем список в начало
                LaunchedEffect(selectedTab) {
                    // The effect also runs on first composition, where scrolling to 0 does
                    // nothing. A quick second tab change cancels a scroll still in progress and
                    // starts a new one.
                    scrollState.animateScrollTo(0)
                }

                // The caller's modifier is used here and in the settings branch, so both pages
                // share the same outer layout. The padding comes after verticalScroll, so it
                // belongs to the scrolled content and moves with it.
                Column(
                    modifier = modifier
                        .fillMaxWidth()
                        .fadingEdges(12.dp, 20.dp)
                        .verticalScroll(scrollState)
                        .animateContentSize(animationSpec = spring(dampingRatio = 0.82f, stiffness = 380f))
                        .padding(horizontal = 16.dp)
                        .padding(top = 2.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Заголовок списка и кнопка ручного проверки пинга
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.vpn_server_selector_title),
                            color = textWhite,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.2.sp
                        )

                        // This box acts as a button. It does not check isPinging itself. Whether a
                        // press during a running measurement starts another round is decided by
                        // triggerAutoPing, which receives the same isPinging state.
                        Box(
                            modifier = Modifier
                                .height(28.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .border(1.dp, amoledBorder, RoundedCornerShape(7.dp))
                                .springPress({
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    // The ping work runs in the caller's scope, not in a scope
                                    // tied to this composable. Results are written into the shared
                                    // pingResults map, which the AUTO card and the category
                                    // content read.
                                    triggerAutoPing(
                                        scope = scope,
                                        isPinging = isPinging,
                                        pingResults = pingResults,
                                        app = app
                                    )
                                })
                                .padding(horizontal = 9.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Both the label and its colour read isPinging.value, so this chip
                            // recomposes whenever a measurement starts or finishes.
                            Text(
                                text = stringResource(
                                    if (isPinging.value) R.string.vpn_ping_measuring else R.string.vpn_ping_refresh
                                ),
                                color = if (isPinging.value) primaryColor else textMuted,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }

                    // ── Плашка с подсказкой о скорости и пинге ──
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .border(0.8.dp, amoledBorder, RoundedCornerShape(8.dp))
                            .background(Color.White.copy(alpha = 0.02f))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Минималистичный ацентный маркер точки
                            Box(
                                modifier = Modifier
                                    .size(5.dp)
                                    .clip(CircleShape)
                                    .background(primaryColor)
                            )
                            // The notice text is a plain string resource and is not tied to any
                            // ping or speed state.
                            Text(
                                text = stringResource(R.string.vpn_speed_ping_notice),
                                color = textWhite.copy(alpha = 0.85f),
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 14.sp
                            )
                        }
                    }

                    // The spacer is an item of the spacedBy(6.dp) column, so it sits between two 6
                    // dp gaps. The notice and the tabs therefore end up 6 + 2 + 6 = 14 dp apart.
                    Spacer(modifier = Modifier.height(2.dp))

                    // Сверхминималистичные плоские категории сегментирования: согласованы по ширине
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The declaration order of VpnServerCategoryTab sets the left-to-right
                        // order of the tabs. Because every tab has weight 1, all tabs get equal
                        // widths. For example, three tabs in a 328 dp row with two 6 dp gaps would
                        // each be (328 − 12) / 3 ≈ 105.3 dp wide.
                        VpnServerCategoryTab.values().forEach { tab ->
                            val isTabActive = selectedTab == tab
                            // weight is available because this Box sits directly in the Row's
                            // RowScope. The active tab gets a thicker border in primaryColor and
                            // an 8% tint. The others get a thin amoledBorder on a transparent
                            // background.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(28.dp)
                                    .clip(RoundedCornerShape(7.dp))
                                    .border(
                                        width = if (isTabActive) 1.2.dp else 0.8.dp,
                                        color = if (isTabActive) primaryColor else amoledBorder,
                                        shape = RoundedCornerShape(7.dp)
                                    )
                                    .background(if (isTabActive) primaryColor.copy(alpha = 0.08f) else Color.Transparent)
                                    .springPress({
                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        // Changing selectedTab restarts the scroll-to-top effect
                                        // and drives the ServerCategoryTransition below.
                                        selectedTab = tab
                                    }),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = stringResource(tab.titleRes),
                                    color = if (isTabActive) primaryColor else textMuted,
                                    fontSize = 10.5.sp,
                                    fontWeight = if (isTabActive) FontWeight.Bold else FontWeight.Medium
                                )
                            }
                        }
                    }

                    // ── Карточка AUTO ──
                    val isAutoSelected =
                        (!isCustomActive && (selectedBuiltinId == "builtin_auto" || selectedBuiltinId.isBlank()))
                    // The key is a new plain copy of pingResults on each recomposition. remember
                    // compares keys with equals, so the best server is resolved again only when
                    // the ping contents actually change. Reading the snapshot map here also makes
                    // this scope recompose when pings arrive. isAutoSelected, above, counts a
                    // blank id the same as builtin_auto, but an active custom profile always
                    // overrides both.
                    val bestBuiltinServer = remember(pingResults.toMap()) {
                        app.warpProfileManager.resolveBestBuiltinServer()
                    }
                    val bestServerId = bestBuiltinServer.id
                    // This is null when no measurement exists yet for the best server. The card
                    // receives that null as bestRttMs.
                    val bestServerRtt = pingResults[bestServerId]

                    // The configure chip only opens the AUTO settings and leaves the selection
                    // unchanged. A press on the card selects AUTO right away and closes the sheet.
                    AutoServerCard(
                        isSelected = isAutoSelected,
                        primaryColor = primaryColor,
                        bestServer = bestBuiltinServer,
                        bestRttMs = bestServerRtt,
                        isPinging = isPinging.value,
                        onOpenSettings = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            currentView.value = ServerSelectorView.AUTO_SETTINGS
                        },
                        onSelect = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            app.warpProfileManager.selectAutoServer()
                            if (vpnState == VpnUiState.CONNECTED) {
                                // When connected, the toast names bestBuiltinServer as it was
                                // resolved at the last composition. It is not looked up again
                                // after selectAutoServer runs.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.vpn_auto_toast_switched, bestBuiltinServer.name),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                // Every vpnState other than CONNECTED falls into this branch and
                                // shows the generic enabled message. In both branches the sheet is
                                // dismissed only after the server choice and the toast.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.vpn_auto_toast_enabled),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            onDismiss()
                        }
                    )

                    // Анимированный контейнер контента вкладок
                    AnimatedContent(
                        targetState = selectedTab,
                        modifier = Modifier.fillMaxWidth(),
                        transitionSpec = {
                            (fadeIn(animationSpec = tween(160, easing = LinearOutSlowInEasing), initialAlpha = 0f) togetherWith
                                    fadeOut(animationSpec = tween(100, easing = FastOutLinearInEasing), targetAlpha = 0f))
                                .using(
                                    SizeTransform(clip = false) { _, _ ->
                                        spring(dampingRatio = 0.82f, stiffness = 380f)
                                    }
                                )
                        },
                        label = "ServerCategoryTransition"
                    ) { tab ->
                        ServerCategoryContent(
                            tab = tab,
                            pingResults = pingResults,
                            primaryColor = primaryColor,
                            isCustomActive = isCustomActive,
                            selectedBuiltinId = selectedBuiltinId,
                            haptic = haptic,
                            app = app,
                            context = context,
                            onDismiss = onDismiss,
                            vpnState = vpnState
                        )
                    }
                }
            }

            // Pressing back only writes LIST into currentView. The page turns back to the list
            // when that value returns here as targetView, and it then starts with fresh tab and
            // scroll state.
            ServerSelectorView.AUTO_SETTINGS -> {
                AutoServerSettingsContent(
                    onDismiss = onDismiss,
                    onBack = { currentView.value = ServerSelectorView.LIST },
                    modifier = modifier
                )
            }
        }
    }
}
