/*
 * Every 15 seconds, while the calling scope stays active, this asks each manager whether its home
 * banner should appear and raises that banner's flag.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dornelio.tgproxy.service.DonationManager
import com.dornelio.tgproxy.service.ValueTriggerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollBanners(
    context: Context,
    showDonationBanner: MutableState<Boolean>,
    showValueBanner: MutableState<Boolean>
) {
    while (isActive) {
        // The manager is asked only while its flag is false, and nothing here sets a flag back to
        // false, so a shown banner stays shown until other code hides it.
        if (!showDonationBanner.value && DonationManager.shouldShowDonationBanner(context)) {
            showDonationBanner.value = true
        }
        if (!showValueBanner.value && ValueTriggerManager.shouldShowValueBanner(context)) {
            showValueBanner.value = true
        }
        delay(15000L)
    }
}
