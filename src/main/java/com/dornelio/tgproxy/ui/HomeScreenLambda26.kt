/*
 * Holds the mode, profiles, labels, selection and busy flags, click handlers and counts needed to
 * render one entry. It acts as a function of a Composer and an Int, so it fits where such a
 * content callback is expected.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.core.WarpProfile
import com.dornelio.tgproxy.core.WorkerProfile

class HomeScreenLambda26(
    val mode: UplinkMode,
    val isEnabled: Boolean,
    val index: Int,
    val workerProfile: WorkerProfile,
    val warpProfile: WarpProfile,
    val title: String,
    val subtitle: String,
    val isSelected: Boolean,
    val isActive: Boolean,
    val isBusy: Boolean,
    val onClick1: () -> Unit,
    val onClick2: () -> Unit,
    val onClick3: () -> Unit,
    val onClick4: () -> Unit,
    val count1: Int,
    val count2: Int,
    val count3: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Computes nothing itself: it forwards every captured value, then the Composer and Int exactly
     * as received, to homeScreenLambda26.
     */
    override fun invoke(p1: Composer, p2: Int) = homeScreenLambda26(mode, isEnabled, index, workerProfile, warpProfile, title, subtitle, isSelected, isActive, isBusy, onClick1, onClick2, onClick3, onClick4, count1, count2, count3, p1, p2)
}
