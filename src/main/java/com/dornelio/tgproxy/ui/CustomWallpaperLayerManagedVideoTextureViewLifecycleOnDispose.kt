/*
 * Tears down a video-backed wallpaper layer when its effect is disposed: it stops lifecycle
 * observation, releases the current session and reports the layer as not ready.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicReference

class CustomWallpaperLayerManagedVideoTextureViewLifecycleOnDispose internal constructor(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
    internal val sessionRef: AtomicReference<VideoPlayerSession?>,
    internal val latestOnReadyChanged: State<(Boolean) -> Unit>,
) : DisposableEffectResult {

    override fun dispose() {
        // Done before the release, so lifecycle events stop reaching the observer before the
        // session goes away.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Clearing and taking the session in one step means a second dispose, or another holder of
        // the same reference, finds null and does not release it twice.
        val session = sessionRef.getAndSet(null)
        if (session != null) {
            session.release()
        }
        latestOnReadyChanged.value.invoke(false)
    }
}
