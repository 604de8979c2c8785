/*
 * Walks DonationManager and ValueTriggerManager through their banner rules on one shared
 * preferences state. It covers the connection count that turns on the donation banner, postponing,
 * the launch count for the value banner, a purchase hiding every banner, and the dismiss-forever
 * flag. Each step depends on the state left by the previous one, so the order matters.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.billing.BillingManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The home banners' rules: when each may show, and what ends or postpones it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class DonationManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * isPurchased is shared static state, so it is reset to keep a failure midway from leaving
     * later tests marked as purchased.
     */
    @After fun tearDown() { BillingManager.isPurchased = false }

    @Test
    fun bannersFollowConnectionsLaunchesPostponeDismissAndPurchase() {
        // Four successful connections are not enough; the fifth turns the donation banner on.
        repeat(4) { DonationManager.recordSuccessfulConnection(ctx) }
        assertFalse(DonationManager.shouldShowDonationBanner(ctx))
        DonationManager.recordSuccessfulConnection(ctx)
        assertTrue(DonationManager.shouldShowDonationBanner(ctx))
        DonationManager.postpone3Days(ctx)
        assertFalse(DonationManager.shouldShowDonationBanner(ctx))

        // Three launch counts make the value banner due.
        repeat(3) { ValueTriggerManager.incrementLaunchCountIfEligible(ctx) }
        assertTrue(ValueTriggerManager.shouldShowValueBanner(ctx))
        BillingManager.isPurchased = true
        // A purchase hides the banners of both managers.
        assertFalse(DonationManager.shouldShowAny(ctx))
        assertFalse(ValueTriggerManager.shouldShowValueBanner(ctx))
        BillingManager.isPurchased = false
        // Once shown, the value prompt stays hidden even with no purchase.
        ValueTriggerManager.markValuePromptShown(ctx)
        assertFalse(ValueTriggerManager.shouldShowValueBanner(ctx))
        DonationManager.setDismissedForever(ctx, true)
        assertFalse(DonationManager.shouldShowAny(ctx))
    }
}
