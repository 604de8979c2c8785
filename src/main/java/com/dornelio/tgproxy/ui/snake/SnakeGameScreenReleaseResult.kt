/*
 * When its Compose effect is disposed, releases the acoustic engine first, then clears the
 * particle pool.
 */
package com.dornelio.tgproxy.ui.snake

import androidx.compose.runtime.DisposableEffectResult

internal class SnakeGameScreenReleaseResult(
    private val acousticEngine: SnakeAcousticEngine,
    private val particlePool: ParticlePool,
) : DisposableEffectResult {
    override fun dispose() {
        acousticEngine.release()
        particlePool.clear()
    }
}
