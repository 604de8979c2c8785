/*
 * Renders three onboarding feature rows in a full-width padded column, each built from an icon
 * drawable and a title and description taken from string resources. The rows are separated by the
 * same 1dp dividers used in OnboardingCoreFeatures. No state is read or kept, so what appears is
 * fixed by the resources and the theme.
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
fun OnboardingVpnFeatures() {
    // Padding of 20dp surrounds the whole list, and spacing of 16dp falls between every child,
    // dividers included. Alignment Start keeps rows flush left.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        FeatureRowItem(
            icon = R.drawable.ic_diag_protocol,
            title = stringResource(R.string.onboarding_vpn_feature_independent_title),
            description = stringResource(R.string.onboarding_vpn_feature_independent_desc)
        )
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(amoledBorder.copy(alpha = 0.6f)))
        FeatureRowItem(
            icon = R.drawable.ic_speed_turbo,
            title = stringResource(R.string.onboarding_vpn_feature_awg_title),
            description = stringResource(R.string.onboarding_vpn_feature_awg_desc)
        )
        // The divider expression is repeated inline in both files, so a change to its color or
        // alpha must be made at every copy to keep them matching.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(amoledBorder.copy(alpha = 0.6f)))
        FeatureRowItem(
            icon = R.drawable.ic_settings,
            title = stringResource(R.string.onboarding_vpn_feature_split_title),
            description = stringResource(R.string.onboarding_vpn_feature_split_desc)
        )
    }
}
