/*
 * Captures the selected tab and its selection callback, three worker profiles, a warp profile, two
 * uplink modes, two colour sets, change and action callbacks, a modifier and integer flags. Each
 * Composer call passes all of them to homeScreenLambda7, so one value can stand in for the whole
 * tab content.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.core.WarpProfile
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.ui.theme.ProtocolColors

class HomeScreenLambda7(
    val tab: HomeScreenTab,
    val onTabSelected: (HomeScreenTab) -> Unit,
    val profile1: WorkerProfile,
    val profile2: WorkerProfile,
    val profile3: WorkerProfile,
    val colors1: ProtocolColors,
    val colors2: ProtocolColors,
    val isEnabled: Boolean,
    val onChange1: (WorkerProfile) -> Unit,
    val onChange2: (WarpProfile) -> Unit,
    val mode1: UplinkMode,
    val mode2: UplinkMode,
    val warpProfile: WarpProfile,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val isActive: Boolean,
    val count: Int,
    val weight: Float?,
    val modifier: Modifier,
    val flags1: Int,
    val flags2: Int,
    val flags3: Int
) : Function2<Composer, Int, Unit> {
    /**
     * weight is nullable and passed through as is, so the callee receives null whenever no weight
     * was supplied.
     */
    override fun invoke(p1: Composer, p2: Int) = homeScreenLambda7(tab, onTabSelected, profile1, profile2, profile3, colors1, colors2, isEnabled, onChange1, onChange2, mode1, mode2, warpProfile, onAction1, onAction2, isActive, count, weight, modifier, flags1, flags2, flags3, p1, p2)
}
