/*
 * Builds a full-width onboarding list of four feature rows with a thin divider line between each
 * pair. Each row gets an icon drawable, plus a title and description read from string resources.
 * The rows appear on screen in the order they are called here. Nothing is stored or read as state,
 * so the output depends only on the resources and the theme.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.amoledBorder

@Composable
fun OnboardingCoreFeatures() {
    // spacedBy(16.dp) adds 16dp between every pair of children, and the dividers count as
    // children, so two neighbouring rows end up 32dp apart plus the 1dp line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        FeatureRowItem(
            icon = R.drawable.ic_shield,
            title = stringResource(R.string.onboarding_feature_mtproto_title),
            description = stringResource(R.string.onboarding_feature_mtproto)
        )
        // A divider is a full-width 1dp box in the theme border color at 60% alpha. One sits
        // between rows and none after the last, so a new row needs its own divider.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(amoledBorder.copy(alpha = 0.6f)))
        FeatureRowItem(
            icon = R.drawable.ic_diag_media,
            title = stringResource(R.string.onboarding_feature_socks5_title),
            description = stringResource(R.string.onboarding_feature_socks5)
        )
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(amoledBorder.copy(alpha = 0.6f)))
        FeatureRowItem(
            icon = R.drawable.ic_diag_cloudflare,
            title = stringResource(R.string.onboarding_feature_cf_workers_title),
            description = stringResource(R.string.onboarding_feature_cf_workers)
        )
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(amoledBorder.copy(alpha = 0.6f)))
        FeatureRowItem(
            icon = R.drawable.ic_speed_turbo,
            title = stringResource(R.string.onboarding_feature_rust_title),
            description = stringResource(R.string.onboarding_feature_rust_desc)
        )
    }
}
