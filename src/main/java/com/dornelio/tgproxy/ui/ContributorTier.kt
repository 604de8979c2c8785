/*
 * Defines a fixed set of contributor tiers, each pairing a title and badge label string resource
 * with two colors and an icon drawable for the UI to render.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.ui.graphics.Color
import com.dornelio.tgproxy.R

/**
 * Each entry passes its first two arguments by position, so they must stay in titleRes then
 * badgeLabelRes order.
 */
enum class ContributorTier(
    val titleRes: Int,
    val badgeLabelRes: Int,
    val primaryColor: Color,
    val secondaryColor: Color,
    val iconRes: Int
) {
    LEGENDARY_PIONEER(
        R.string.fame_tier_pioneer_title,
        R.string.fame_tier_pioneer_badge,
        primaryColor = Color(0xFFFFBD22),
        secondaryColor = Color(0xFFFF9D00),
        iconRes = R.drawable.ic_crown
    ),
    BUG_HUNTER(
        R.string.fame_tier_bughunter_title,
        R.string.fame_tier_bughunter_badge,
        primaryColor = Color(0xFF00F5D4),
        secondaryColor = Color(0xFF00B4D8),
        iconRes = R.drawable.ic_bug
    ),
    BETA_TESTER(
        R.string.fame_tier_tester_title,
        R.string.fame_tier_tester_badge,
        primaryColor = Color(0xFFC084FC),
        secondaryColor = Color(0xFF818CF8),
        iconRes = R.drawable.ic_volunteer_badge
    ),
    TG_SUBSCRIBER(
        R.string.fame_tier_tg_title,
        R.string.fame_tier_tg_badge,
        primaryColor = Color(0xFF26A5E4),
        secondaryColor = Color(0xFF0088CC),
        iconRes = R.drawable.ic_telegram
    )
}
