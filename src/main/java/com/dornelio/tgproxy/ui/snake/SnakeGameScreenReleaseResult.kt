package com.dornelio.tgproxy.ui.snake

import androidx.compose.runtime.DisposableEffectResult

private class SnakeGameScreenReleaseResult(
    private val acousticEngine: SnakeAcousticEngine,
    private val particlePool: ParticlePool,
) : DisposableEffectResult {
    /**
     * Releases audio and empties the pool once the effect leaves composition.
     */
    override fun dispose() {
        acousticEngine.release()
        particlePool.clear()
    }
}
