package com.dornelio.tgproxy.service

import android.content.Context
import android.content.SharedPreferences
import com.dornelio.tgproxy.billing.BillingManager

/**
 * When the home screen may ask for a donation: after enough successful connections, unless the
 * user has paid, dismissed the prompt for good, or postponed it and the three days are not over.
 */
object DonationManager {
    private const val PREFS = "dornelio_donation_prefs"
    private const val K_CONNECTIONS = "successful_connections"
    private const val K_DISMISSED = "dismissed_forever"
    private const val K_POSTPONED_UNTIL = "postponed_until"
    private const val MIN_CONNECTIONS = 5
    private const val POSTPONE_MS = 3L * 24 * 60 * 60 * 1000

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun recordSuccessfulConnection(context: Context) {
        val p = prefs(context)
        p.edit().putInt(K_CONNECTIONS, p.getInt(K_CONNECTIONS, 0) + 1).apply()
    }

    /** False once the user has paid or dismissed the prompt for good: no promotion at all. */
    fun shouldShowAny(context: Context): Boolean =
        !BillingManager.isPurchased && !prefs(context).getBoolean(K_DISMISSED, false)

    fun shouldShowDonationBanner(context: Context): Boolean {
        val p = prefs(context)
        return shouldShowAny(context) &&
            p.getInt(K_CONNECTIONS, 0) >= MIN_CONNECTIONS &&
            System.currentTimeMillis() >= p.getLong(K_POSTPONED_UNTIL, 0L)
    }

    fun setDismissedForever(context: Context, dismissed: Boolean) {
        prefs(context).edit().putBoolean(K_DISMISSED, dismissed).apply()
    }

    fun postpone3Days(context: Context) {
        prefs(context).edit().putLong(K_POSTPONED_UNTIL, System.currentTimeMillis() + POSTPONE_MS).apply()
    }
}
