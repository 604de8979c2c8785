/*
 * Pairs a MediaPlayer with its output Surface and keeps volatile state flags and video dimensions,
 * so writes from one thread are seen by others; release tears both objects down.
 */
package com.dornelio.tgproxy.ui

import android.media.MediaPlayer
import android.view.Surface

internal class VideoPlayerSession(
    val player: MediaPlayer,
    val surface: Surface,
) {
    @Volatile
    var isDisposed: Boolean = false
    @Volatile
    var isPrepared: Boolean = false
    @Volatile
    var videoWidth: Int = 0
    @Volatile
    var videoHeight: Int = 0

    fun release() {
        // Once isDisposed is set, later calls skip the whole cleanup.
        if (!isDisposed) {
            isDisposed = true
            // Each step is guarded on its own so one failure doesn't skip the rest of the cleanup.
            runCatching { player.setOnPreparedListener(null) }
            runCatching { player.setOnErrorListener(null) }
            runCatching { player.setOnInfoListener(null) }
            runCatching {
                // Stop runs only for a prepared player that is playing; reset follows either way.
                if (isPrepared && player.isPlaying) {
                    player.stop()
                }
            }
            runCatching { player.reset() }
            runCatching { player.release() }
            runCatching { surface.release() }
        }
    }
}
