/*
 * Renders one guide step through the same StepItemCard, but binds its open-target and copy-all
 * callbacks to StepItemCardActionThree and StepItemCardActionFour, each built from the held haptic
 * feedback and context.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback

class GuideStepContentTwo(
    private val items: List<Any?>,
    private val activeProtoColor: Color,
    private val haptic: HapticFeedback,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item at this index must be a GuideStepData, or the cast throws.
        val step = items[index] as GuideStepData
        StepItemCard(
            step = step,
            activeProtoColor = activeProtoColor,
            onOpenTarget = StepItemCardActionThree(haptic = haptic, context = context),
            onCopyAll = StepItemCardActionFour(haptic = haptic, context = context)
        )
    }
}
