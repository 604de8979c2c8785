/*
 * Releases the video session in the shared reference and reports not ready when the effect is
 * disposed; unlike the lifecycle variant it unregisters no observer.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicReference

class CustomWallpaperLayerManagedVideoTextureViewSessionOnDispose internal constructor(
    internal val sessionRef: AtomicReference<VideoPlayerSession?>,
    internal val latestOnReadyChanged: State<(Boolean) -> Unit>,
) : DisposableEffectResult {

    override fun dispose() {
        val session = sessionRef.getAndSet(null)
        if (session != null) {
            session.release()
        }
        latestOnReadyChanged.value.invoke(false)
    }
}
