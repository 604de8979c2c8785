/*
 * Springs a vertical offset back to zero. A damping ratio below 1 makes it overshoot before
 * settling, and the call suspends until the animation ends.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun donationCardBounce(
    bounceOffsetY: Animatable<Float, AnimationVector1D>
) {
    bounceOffsetY.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.52f,
            stiffness = 380f
        )
    )
}
