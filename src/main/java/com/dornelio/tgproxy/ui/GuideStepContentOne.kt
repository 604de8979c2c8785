/*
 * Renders one guide step of a lazy list through StepItemCard, binding its open-target and copy-all
 * callbacks to StepItemCardActionOne and StepItemCardActionTwo, each built from the held haptic
 * feedback and context.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.foundation.lazy.LazyItemScope

class GuideStepContentOne(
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
            onOpenTarget = StepItemCardActionOne(haptic = haptic, context = context),
            onCopyAll = StepItemCardActionTwo(haptic = haptic, context = context)
        )
    }
}
