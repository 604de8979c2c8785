package com.dornelio.tgproxy.billing

import androidx.annotation.VisibleForTesting

/**
 * The app's purchase state. This build carries no store billing library, so the manager is ready at
 * once and answers unpaid: nothing in the app marks a purchase. Only test code may set one.
 */
object BillingManager {
    /** True once the purchase state is known (at once here). */
    @Volatile
    var isReady: Boolean = true
        private set

    /** True when the user has paid (supporter); the app never sets it. */
    @Volatile
    @set:VisibleForTesting
    var isPurchased: Boolean = false
}
