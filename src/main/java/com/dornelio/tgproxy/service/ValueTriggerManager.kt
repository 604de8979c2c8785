package com.dornelio.tgproxy.service

import android.content.Context
import android.content.SharedPreferences

/**
 * The one-time "is the app worth it?" prompt on home: offered from the third counted launch
 * until the user answers it, and only while promotions may be shown at all.
 */
object ValueTriggerManager {
    private const val PREFS = "dornelio_value_trigger_prefs"
    private const val K_LAUNCHES = "launch_count"
    private const val K_SHOWN = "value_prompt_shown"
    private const val MIN_LAUNCHES = 3

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Counts a launch while the prompt has not been answered. */
    fun incrementLaunchCountIfEligible(context: Context) {
        val p = prefs(context)
        if (p.getBoolean(K_SHOWN, false)) return
        p.edit().putInt(K_LAUNCHES, p.getInt(K_LAUNCHES, 0) + 1).apply()
    }

    fun shouldShowValueBanner(context: Context): Boolean {
        val p = prefs(context)
        return !p.getBoolean(K_SHOWN, false) &&
            p.getInt(K_LAUNCHES, 0) >= MIN_LAUNCHES &&
            DonationManager.shouldShowAny(context)
    }

    fun markValuePromptShown(context: Context) {
        prefs(context).edit().putBoolean(K_SHOWN, true).apply()
    }
}
