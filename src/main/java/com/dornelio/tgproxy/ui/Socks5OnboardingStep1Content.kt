/*
 * Draws step 1 of the SOCKS5 onboarding: a spinner while Cloudflare workers load, a tappable list
 * of workers when some exist, or an empty-state message otherwise. The class holds the caller's
 * MutableState objects rather than their values, so each read during composition follows later
 * changes. For each worker it builds a display address, decides whether that worker is selected,
 * and hands the row's inner layout to WorkerItemContent. A tap passes the subdomain, domain and
 * selection states to applySelectedWorker, and changes to those states redraw the list.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.cloudflare.CloudflareWorkerSummary
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Callers render the step by invoking an instance from a composable. The instance keeps references
 * to shared state that the caller owns.
 */
internal class Socks5OnboardingStep1Content(
    private val isLoadingWorkersState: MutableState<Boolean>,
    private val cloudflareWorkersState: MutableState<List<CloudflareWorkerSummary>>,
    private val currentCfSubdomainState: MutableState<String>,
    private val activeWorkerDomainState: MutableState<String>,
    private val selectedWorkerIdState: MutableState<String?>,
    private val app: DornelioApplication,
    private val haptic: HapticFeedback
) {
    /**
     * Each accessor reads .value at call time. Reading inside invoke() lets Compose track the
     * read; values copied once in the constructor would not change.
     */
    private fun isLoadingWorkers() = isLoadingWorkersState.value
    private fun cloudflareWorkers() = cloudflareWorkersState.value
    private fun currentCfSubdomain() = currentCfSubdomainState.value
    private fun activeWorkerDomain() = activeWorkerDomainState.value
    private fun selectedWorkerId() = selectedWorkerIdState.value

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The branch order matters: loading takes priority, so a non-empty list is hidden
            // while a new load runs. The empty message shows only when loading is false and the
            // list is empty.
            when {
                isLoadingWorkers() -> {
                    Row(
                        modifier = Modifier.padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = activeGreenLed,
                            strokeWidth = 2.dp
                        )
                        Text(
                            text = stringResource(R.string.socks5_onboard_step1_loading),
                            color = textMuted,
                            fontSize = 12.sp
                        )
                    }
                }
                cloudflareWorkers().isNotEmpty() -> {
                    Text(
                        text = stringResource(R.string.socks5_onboard_step1_found_title, cloudflareWorkers().size),
                        color = activeGreenLed,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // When fullDomain is null, the address is built from the id and the subdomain.
                    // For id "w1" and subdomain "acme" the address is "w1.acme.workers.dev". For a
                    // blank subdomain the address is just "w1".
                    for (w in cloudflareWorkers()) {
                        // Without a custom domain, use the workers.dev address, or the bare id when the subdomain is unknown.
                        val domain = w.fullDomain
                            ?: if (currentCfSubdomain().isNotBlank()) "${w.id}.${currentCfSubdomain()}.workers.dev" else w.id
                        // A row is marked selected when the active domain matches its address,
                        // ignoring case, or when its id equals the selected id. For example,
                        // "W1.ACME.workers.dev" matches "w1.acme.workers.dev".
                        val isSelected = activeWorkerDomain().equals(domain, true) || selectedWorkerId() == w.id
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { applySelectedWorker(app, haptic, currentCfSubdomainState, activeWorkerDomainState, selectedWorkerIdState, w) },
                            shape = RoundedCornerShape(12.dp),
                            color = if (isSelected) activeGreenLed.copy(alpha = 0.12f) else Color.Transparent,
                            border = BorderStroke(1.dp, if (isSelected) activeGreenLed.copy(alpha = 0.5f) else amoledBorder)
                        ) {
                            WorkerItemContent(isSelected, w, domain)
                        }
                    }
                }
                else -> {
                    Text(
                        text = stringResource(R.string.socks5_onboard_step1_empty_title),
                        color = CloudflareOrangeDim,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(R.string.socks5_onboard_step1_empty_desc),
                        color = textMuted,
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp
                    )
                }
            }
        }
    }
}

/** One Cloudflare worker of step 1: its name and address, with a badge on the active one. */
@Composable
internal fun WorkerItemContent(isSelected: Boolean, worker: CloudflareWorkerSummary, domain: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the name and address all the width the badge leaves, which keeps the
        // badge at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = worker.id, color = textWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The monospace font shows the computed address, which may differ from fullDomain when
            // that is null.
            Text(text = domain, color = textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        // The active badge appears only on rows that the caller's selection rule marked as
        // selected.
        if (isSelected) {
            Text(
                text = stringResource(R.string.socks5_onboard_step1_active_badge),
                color = activeGreenLed,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
