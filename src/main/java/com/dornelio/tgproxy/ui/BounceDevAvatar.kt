/*
 * Suspends while it drives the avatar's animated value down and back to 1, so the caller resumes
 * only after the bounce ends.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Avatar bounce: quick squeeze, then spring recovery with overshoot.
 */
suspend fun bounceDevAvatar(avatar: Animatable<Float, AnimationVector1D>) {
    avatar.animateTo(0.85f, tween(70))
    // Starts only after the 70 ms tween reaches 0.85. Damping 0.5 lets the value pass 1 before
    // settling.
    avatar.animateTo(
        1f,
        spring(dampingRatio = 0.5f),
    )
}
