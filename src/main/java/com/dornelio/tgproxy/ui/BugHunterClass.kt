/*
 * Two top-level bug hunter categories, each holding string resource ids for its title and
 * subtitle, an accent colour and a drawable id; BugHunterSubclass entries refer to these as their
 * parents.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.ui.graphics.Color
import com.dornelio.tgproxy.R

enum class BugHunterClass(
    val titleRes: Int,
    val subtitleRes: Int,
    val accentColor: Color,
    val iconRes: Int
) {
    NETWORK_CORE(
        R.string.fame_class_network_title,
        R.string.fame_class_network_desc,
        Color(0xFF00F5D4),
        R.drawable.ic_diag_protocol
    ),
    SYSTEM_UI(
        R.string.fame_class_system_ui_title,
        R.string.fame_class_system_ui_desc,
        Color(0xFFA78BFA),
        R.drawable.ic_split_tunnel
    )
}
