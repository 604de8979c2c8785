/*
 * Four subclasses, each linked to one BugHunterClass parent and holding a label string id and a
 * badge colour; two belong to NETWORK_CORE and two to SYSTEM_UI. MTPROTO_TUNNEL and WINDOW_INSETS
 * use the same colour value as their parent's accent.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.ui.graphics.Color
import com.dornelio.tgproxy.R

enum class BugHunterSubclass(
    val parentClass: BugHunterClass,
    val labelRes: Int,
    val badgeColor: Color
) {
    MTPROTO_TUNNEL(BugHunterClass.NETWORK_CORE, R.string.fame_subclass_mtproto, Color(0xFF00F5D4)),
    CLOUDFLARE_WORKERS(BugHunterClass.NETWORK_CORE, R.string.fame_subclass_workers, Color(0xFF38BDF8)),
    WINDOW_INSETS(BugHunterClass.SYSTEM_UI, R.string.fame_subclass_insets, Color(0xFFA78BFA)),
    POWER_EFFICIENCY(BugHunterClass.SYSTEM_UI, R.string.fame_subclass_power, Color(0xFF34D399))
}
