/*
 * A modal bottom sheet that lets the user choose one of two outbound routes for the current
 * protocol: the active worker or the CDN option. The sheet holds no selection state of its own. It
 * reads the selection from socks5UplinkMode when isSocks5 is true and from useWorkerMtproto
 * otherwise, and reports each tap through the matching callback, so the highlight only moves once
 * the caller passes new values back in. Both option cards render through UplinkOptionRow. A
 * worker-manager shortcut appears while the worker is chosen but has a blank domain, and a terms
 * notice ends the sheet.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.ui.theme.springPress

/**
 * Stateless entry point: the caller owns the selection, and onDismiss serves both the sheet's own
 * dismiss request and the header's close button.
 */
@Composable
fun UplinkSwitcherBottomSheet(
    isSocks5: Boolean,
    socks5UplinkMode: Int,
    useWorkerMtproto: Boolean,
    activeWorker: WorkerProfile,
    protoColors: ProtocolColors,
    onSelectSocks5Uplink: (Int) -> Unit,
    onSelectMtprotoWorker: (Boolean) -> Unit,
    onOpenWorkerManager: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The same label feeds the subtitle's format argument and the header badge, so the two always
    // name the same protocol.
    val protoLabel = if (isSocks5) "SOCKS5" else "MTProto"
    // In SOCKS5 mode the worker counts as chosen only when the mode is 0, and the CDN only when it
    // is 1. Any other value, say 2, leaves both cards unlit. In MTProto mode cdnSelected is the
    // negation of this flag, so exactly one card is lit.
    val workerSelected = if (isSocks5) socks5UplinkMode == 0 else useWorkerMtproto
    val cdnSelected = if (isSocks5) socks5UplinkMode == 1 else !useWorkerMtproto

    DornelioModalBottomSheet(
        onDismissRequest = onDismiss,
        minHeight = 460.dp,
    ) {
        DornelioBottomSheetHeader(
            title = stringResource(R.string.home_uplink_sheet_title),
            onClose = onDismiss,
            subtitle = stringResource(R.string.home_uplink_sheet_desc, protoLabel),
            badgeText = protoLabel,
            badgeColor = protoColors.primary,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Worker option
            val workerBorderColor by animateColorAsState(
                targetValue = if (workerSelected) protoColors.primary else amoledBorder,
                animationSpec = tween(220),
                label = "workerBorder",
            )
            // When chosen, the card gets the protocol's primary colour at 8% alpha; otherwise it
            // is transparent and only the border shows.
            val workerBgColor by animateColorAsState(
                targetValue = if (workerSelected) protoColors.primary.copy(alpha = 0.08f) else Color.Transparent,
                animationSpec = tween(220),
                label = "workerBg",
            )
            // A tap plays a soft haptic tick and then sends mode 0 in SOCKS5 mode or true in
            // MTProto mode. These are the same values workerSelected tests for. The callback fires
            // even if this card is already chosen.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .springPress(onClick = {
                        HapticHelper.performSoftTick(context)
                        if (isSocks5) onSelectSocks5Uplink(0) else onSelectMtprotoWorker(true)
                    }),
                shape = RoundedCornerShape(14.dp),
                color = workerBgColor,
                border = BorderStroke(1.dp, workerBorderColor),
            ) {
                UplinkWorkerCardContent(
                    workerSelected = workerSelected,
                    protoColors = protoColors,
                    activeWorker = activeWorker,
                )
            }

            // Anycast CDN option
            val cdnBorderColor by animateColorAsState(
                targetValue = if (cdnSelected) protoColors.primary else amoledBorder,
                animationSpec = tween(220),
                label = "cdnBorder",
            )
            val cdnBgColor by animateColorAsState(
                targetValue = if (cdnSelected) protoColors.primary.copy(alpha = 0.08f) else Color.Transparent,
                animationSpec = tween(220),
                label = "cdnBg",
            )
            // SOCKS5 mode takes its title from a string resource, while MTProto mode shows a fixed
            // literal.
            val cdnTitle = if (isSocks5)
                stringResource(R.string.settings_socks5_uplink_flowseal_title)
            else
                "Anycast CDN Flowseal"
            // The subtitle switches between the same two cases, but both branches come from
            // resources.
            val cdnSubtitle = if (isSocks5)
                stringResource(R.string.settings_socks5_uplink_flowseal_subtitle)
            else
                stringResource(R.string.settings_mtproto_worker_cdn)

            // Sends mode 1 or false, the values cdnSelected reads, so this card lights up once the
            // caller stores the choice.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .springPress(onClick = {
                        HapticHelper.performSoftTick(context)
                        if (isSocks5) onSelectSocks5Uplink(1) else onSelectMtprotoWorker(false)
                    }),
                shape = RoundedCornerShape(14.dp),
                color = cdnBgColor,
                border = BorderStroke(1.dp, cdnBorderColor),
            ) {
                UplinkCdnCardContent(
                    cdnSelected = cdnSelected,
                    protoColors = protoColors,
                    cdnSubtitle = cdnSubtitle,
                    cdnTitle = cdnTitle,
                )
            }

            // Shortcut to the worker manager when the selected worker has no domain
            if (workerSelected && activeWorker.domain.isBlank()) {
                // The combined action is remembered and keyed on both callbacks. It is rebuilt
                // only when either callback changes, not on every recomposition.
                val openWorkerManager = remember(onDismiss, onOpenWorkerManager) {
                    {
                        // The sheet is dismissed before the worker manager is asked to open, so
                        // the two steps run in that order on every tap.
                        onDismiss()
                        onOpenWorkerManager()
                    }
                }
                // Thinner corner radius and a 40% alpha primary border set this shortcut apart
                // from the two option cards above it.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .springPress(onClick = openWorkerManager),
                    shape = RoundedCornerShape(10.dp),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, protoColors.primary.copy(alpha = 0.4f)),
                ) {
                    UplinkRetryCardContent(protoColors = protoColors)
                }
            }

            // These spacers add to the Column's 10 dp gap, so the terms box sits further from the
            // cards than the cards sit from each other.
            Spacer(Modifier.height(4.dp))

            // Terms notice
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                    .padding(12.dp),
            ) {
                // The title and body read from resources and have no interaction; the box is
                // purely informational.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = stringResource(R.string.home_uplink_terms_title),
                        color = textWhite,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = stringResource(R.string.home_uplink_terms_body),
                        color = textMuted,
                        fontSize = 10.5.sp,
                        lineHeight = 14.5.sp,
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
        }
    }
}

/** The worker option: the active worker's name and domain, with a dot lit while it is chosen. */
@Composable
private fun UplinkWorkerCardContent(workerSelected: Boolean, protoColors: ProtocolColors, activeWorker: WorkerProfile) {
    // A blank name falls back to a literal title. A blank domain shows a dash, and that same
    // blankness is what makes the parent show the worker-manager shortcut.
    UplinkOptionRow(
        selected = workerSelected,
        protoColors = protoColors,
        title = activeWorker.name.ifBlank { "Cloudflare Worker" },
        subtitle = activeWorker.domain.ifBlank { "—" },
        monospaceSubtitle = true,
    )
}

/** The Anycast CDN option. */
@Composable
private fun UplinkCdnCardContent(cdnSelected: Boolean, protoColors: ProtocolColors, cdnSubtitle: String, cdnTitle: String) {
    // Title and subtitle arrive already resolved from the parent, so this card has no mode logic
    // of its own.
    UplinkOptionRow(selected = cdnSelected, protoColors = protoColors, title = cdnTitle, subtitle = cdnSubtitle)
}

/** The shortcut to the worker manager, shown while the chosen worker has no domain. */
@Composable
private fun UplinkRetryCardContent(protoColors: ProtocolColors) {
    // Only the label is drawn here; the click handling and border belong to the Surface that wraps
    // it.
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        Text(
            text = stringResource(R.string.socks5_onboard_open_wm_btn),
            color = protoColors.primary,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shared layout for both option cards: a status dot, then a title over a muted subtitle.
 * monospaceSubtitle is set only by the worker card, so its domain renders in a fixed-width font.
 */
@Composable
private fun UplinkOptionRow(
    selected: Boolean,
    protoColors: ProtocolColors,
    title: String,
    subtitle: String,
    monospaceSubtitle: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The 10 dp dot uses the same colours as the card border: primary when chosen,
        // amoledBorder otherwise.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(if (selected) protoColors.primary else amoledBorder),
        )
        // weight(1f) gives the text column all the width left after the dot and the 12 dp gap, so
        // long subtitles wrap instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = title, color = textWhite, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            // When monospaceSubtitle is false the fontFamily is null, so the Text keeps the font
            // it would otherwise inherit.
            Text(
                text = subtitle,
                color = textMuted,
                fontSize = 11.sp,
                fontFamily = if (monospaceSubtitle) FontFamily.Monospace else null,
            )
        }
    }
}
