/*
 * Tracks the TextureView's surface and size in Compose state and keeps the video session in step
 * with it. Availability and size changes publish the new size, and a size change also reapplies
 * the center-crop transform for a prepared session. Destruction clears the recorded surface,
 * releases the session and reports not ready, while each drawn frame may report ready.
 */
package com.dornelio.tgproxy.ui

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicReference

class CustomWallpaperLayerManagedVideoTextureViewSurfaceListener internal constructor(
    internal val textureSize: MutableState<Pair<Int, Int>>,
    internal val attachedTexture: MutableState<SurfaceTexture?>,
    internal val sessionRef: AtomicReference<VideoPlayerSession?>,
    internal val textureView: TextureView,
    internal val latestOnReadyChanged: State<(Boolean) -> Unit>,
    internal val latestCanPlay: State<Boolean>,
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        textureSize.value = width to height
        attachedTexture.value = surface
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        textureSize.value = width to height
        val session = sessionRef.get()
        // Only a live, prepared session is used, since its video dimensions are what the transform
        // scales against.
        if (session != null && !session.isDisposed && session.isPrepared) {
            applyCenterCropTransform(textureView, session.videoWidth, session.videoHeight, width, height)
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // The identity check leaves the state alone if a different surface has since been
        // recorded.
        if (attachedTexture.value === surface) {
            attachedTexture.value = null
            textureSize.value = 0 to 0
        }
        val session = sessionRef.getAndSet(null)
        if (session != null) {
            session.release()
        }
        latestOnReadyChanged.value.invoke(false)
        // Returning true tells TextureView to release the SurfaceTexture itself after this call.
        return true
    }

    // Reports readiness once a prepared session has rendered a frame while playback is allowed.
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        val session = sessionRef.get()
        if (session != null && !session.isDisposed && session.isPrepared && latestCanPlay.value) {
            latestOnReadyChanged.value.invoke(true)
        }
    }
}
