/*
 * On disposal, cancels the engine's speed test if it is still running; idle engines are untouched.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.DisposableEffectResult
import com.dornelio.tgproxy.core.TunnelSpeedTestEngine

internal class TunnelSpeedTestScreenDisposable(
    private val engine: TunnelSpeedTestEngine,
) : DisposableEffectResult {
    override fun dispose() {
        if (engine.isRunning) engine.cancelTest()
    }
}
