/*
 * Suspends while it dips the preview's value to 0.9 over 70 ms, then springs it back to 1 with
 * damping 0.5. The dip is shallower than bounceDevAvatar's 0.85.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

suspend fun bouncePreview(preview: Animatable<Float, AnimationVector1D>) {
    preview.animateTo(0.9f, tween(70))
    preview.animateTo(
        1f,
        spring(dampingRatio = 0.5f),
    )
}
