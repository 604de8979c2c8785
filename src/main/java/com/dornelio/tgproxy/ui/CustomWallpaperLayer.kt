/*
 * Draws the app's background wallpaper in Compose: a shader, a looping muted video or a still
 * image, chosen by wallpaper type, with a dim layer and a top and bottom edge scrim drawn over it.
 * Still images are looked up by path plus revision and blurred through CustomWallpaperBitmapStore.
 * Video plays on a TextureView whose single MediaPlayer session sits in an AtomicReference, which
 * the lifecycle observer, the effects, the player listeners and the surface callbacks all share.
 * Playback starts only when the screen is resumed, playback is enabled and a surface texture is
 * attached. Each path that drops a session releases it and reports readiness false, so a preview
 * image can cover the view until the first frame.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Build
import android.os.PowerManager
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.service.AgslShaderPreset
import com.dornelio.tgproxy.service.WallpaperPreset
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Returns a path that can be shown as a still image. It tries previewAssetPath, then
 * previewFilePath, then filePath, and skips any path ending in ".mp4" (case-insensitive). It
 * returns null when every candidate is missing or a video. The preset with id
 * "builtin_space_toilet" returns its fixed asset before any field is checked.
 */
internal fun WallpaperPreset.resolveStaticPreviewPath(): String? {
    if (id == "builtin_space_toilet") {
        return "wallpapers/space_toilet_preview.jpg"
    }
    return previewAssetPath
        ?.takeIf { !it.endsWith(".mp4", ignoreCase = true) }
        ?: previewFilePath?.takeIf { !it.endsWith(".mp4", ignoreCase = true) }
        ?: filePath?.takeIf { !it.endsWith(".mp4", ignoreCase = true) }
}

@Composable
internal fun rememberWallpaperImage(
    path: String?,
    revision: Long,
): WallpaperImage? {
    val appContext = LocalContext.current.applicationContext
    val safePath = path?.takeIf { !it.endsWith(".mp4", ignoreCase = true) }
    // The key joins path and revision, for example "bg.jpg#3". Bumping the revision while keeping
    // the same path gives a new key, so produceState restarts and loads again.
    val key = safePath?.let { "$it#$revision" }
    // Seeds the state with whatever the store's peek returns for this key, so a held image can
    // appear on first composition before the load finishes. It is null when the path is null or a
    // video.
    val initialImage = key?.let(CustomWallpaperBitmapStore::peek)
    val imageState = produceState<WallpaperImage?>(
        initialValue = initialImage,
        key1 = key,
    ) {
        // When the path is null or ends in ".mp4", the state becomes null and no load happens.
        value = safePath?.let { CustomWallpaperBitmapStore.load(appContext, it, revision) }
    }
    return imageState.value
}

/**
 * Picks one background layer. The "shader" type is handled first, "video" needs a non-blank path,
 * and otherwise the image is shown if present. If no branch matches, only the dim overlay is
 * drawn. A paused video shows the blurred still image instead, or nothing when the image is null.
 */
@Composable
internal fun CustomWallpaperBackground(
    wallpaperType: String,
    wallpaperPath: String?,
    image: WallpaperImage?,
    blurDp: Float,
    dim: Float,
    powerSaveEnabled: Boolean = true,
    shaderSpeed: Float = 1f,
    pauseVideo: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Remembered without keys because the gradient never changes. It darkens the top 16% and the
    // bottom 20% of the height, with the bottom slightly stronger (0.34 against 0.30 alpha).
    val edgeScrim = remember {
        Brush.verticalGradient(
            0f to Color.Black.copy(alpha = 0.30f),
            0.16f to Color.Transparent,
            0.80f to Color.Transparent,
            1f to Color.Black.copy(alpha = 0.34f),
        )
    }
    Box(modifier = modifier) {
        when {
            wallpaperType == "shader" -> {
                val shaderId = wallpaperPath?.removePrefix("shader://") ?: AgslShaderPreset.PERSPECTIVE_GRID.id
                val preset = AgslShaderPreset.fromString(shaderId)
                AgslWallpaperShader(
                    preset = preset,
                    accentColor = LocalProtocolColors.current.primary,
                    modifier = Modifier.fillMaxSize(),
                    speed = shaderSpeed,
                )
            }

            wallpaperType == "video" && !wallpaperPath.isNullOrBlank() -> {
                if (pauseVideo) {
                    image?.let {
                        WallpaperBlurredImage(
                            image = it,
                            blurDp = blurDp,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                } else {
                    WallpaperVideoPlayer(
                        videoPath = wallpaperPath,
                        previewImage = image,
                        blurDp = blurDp,
                        powerSaveEnabled = powerSaveEnabled,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }

            image != null -> {
                WallpaperBlurredImage(
                    image = image,
                    blurDp = blurDp,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // Rebuilt only when dim changes. The full black rect uses dim as its alpha (for example,
        // 0.4 gives 40% black), and the edge scrim is painted on top, so the edges end up darker
        // than the middle.
        val dimModifier = remember(dim) {
            Modifier.drawBehind {
                drawRect(Color.Black.copy(alpha = dim))
                drawRect(edgeScrim)
            }
        }
        // Declared after the wallpaper child, so the overlay is drawn above it.
        Box(
            modifier = Modifier.fillMaxSize().then(dimModifier),
        )
    }
}

@Composable
internal fun WallpaperBlurredImage(
    image: WallpaperImage,
    blurDp: Float,
    modifier: Modifier = Modifier,
) {
    val key = image.key
    // A blurDp at or below 0.5 counts as no blur, so the raw bitmap is used at once. Otherwise the
    // state starts null and the Image below shows the raw bitmap until getBlurred returns. The
    // state is remembered per image key, so a new image starts over.
    val blurred = remember(key) { mutableStateOf<ImageBitmap?>(if (blurDp <= 0.5f) image.bitmap else null) }
    // Keyed on blurDp as well as the image, so changing the blur (for example, from 8 to 0.3)
    // switches straight back to the raw bitmap without a reload.
    LaunchedEffect(image.key, blurDp) {
        if (blurDp <= 0.5f) {
            blurred.value = image.bitmap
        } else {
            blurred.value = CustomWallpaperBitmapStore.getBlurred(image, blurDp)
        }
    }
    Image(
        bitmap = blurred.value ?: image.bitmap,
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/**
 * Scales the TextureView content so the video fills the view at its own aspect ratio, cropping the
 * overflow. The buffer is stretched to the view first, and one axis is then enlarged back. Nothing
 * happens when any size is zero or negative, which leaves the previous transform in place.
 */
internal fun applyCenterCropTransform(
    textureView: TextureView,
    videoWidth: Int,
    videoHeight: Int,
    viewWidth: Int,
    viewHeight: Int,
) {
    if (videoWidth > 0 && videoHeight > 0 && viewWidth > 0 && viewHeight > 0) {
        val vW = videoWidth.toFloat()
        val vH = videoHeight.toFloat()
        val vRatio = vW / vH
        val viewRatio = viewWidth.toFloat() / viewHeight.toFloat()
        var sX = 1f
        var sY = 1f
        // Example: a 1920x1080 video (ratio 1.78) in a 1080x2400 view (ratio 0.45) takes the else
        // branch. There sX = (2400/1080)/(1080/1920) = 2.22/0.5625 ≈ 3.95, so the width is
        // stretched to match the height's scale and the sides are cropped.
        if (viewRatio > vRatio) {
            sY = (viewWidth.toFloat() / vW) / (viewHeight.toFloat() / vH)
        } else {
            sX = (viewHeight.toFloat() / vH) / (viewWidth.toFloat() / vW)
        }
        val matrix = android.graphics.Matrix()
        // Pivoting on the view's center makes the crop equal on both sides.
        matrix.setScale(sX, sY, viewWidth / 2f, viewHeight / 2f)
        textureView.setTransform(matrix)
    }
}

/**
 * Owns at most one MediaPlayer session for the current source. It reports readiness true after a
 * prepared start, a reused start or video rendering start. It reports false on release, dispose,
 * error or surface destruction.
 */
@Composable
private fun ManagedVideoTextureView(
    videoPath: String?,
    assetPath: String?,
    fixedBufferSize: Pair<Int, Int>?,
    scaleBufferTo1080: Boolean,
    startDelayMs: Long,
    isPlaybackEnabled: Boolean,
    onReadyChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Shared by the lifecycle observer, both effects, the player listeners and the surface
    // callbacks. getAndSet and compareAndSet mean whichever caller removes a session is the one
    // that releases it. The listeners compare identity, so callbacks from a replaced session are
    // ignored.
    val playerRef = remember { AtomicReference<VideoPlayerSession?>(null) }
    // Keyed on the lifecycle owner, so a new owner starts from its own current state.
    val isResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Changes to attachedTexture relaunch the playback effect. textureViewRef and textureSize are
    // only read there and are not effect keys.
    val attachedTexture = remember { mutableStateOf<SurfaceTexture?>(null) }
    val textureSize = remember { mutableStateOf(0 to 0) }
    val textureViewRef = remember { mutableStateOf<TextureView?>(null) }
    val shouldPlay = isResumed.value && isPlaybackEnabled

    // Lets long-lived listeners and callbacks read the latest shouldPlay and callback, not the
    // values captured when they were created.
    val currentShouldPlay = rememberUpdatedState(shouldPlay)
    val currentOnReadyChanged = rememberUpdatedState(onReadyChanged)

    DisposableEffect(lifecycleOwner) {
        // Re-synced when the observer is installed, because the remembered value may be stale by
        // the time this effect runs.
        isResumed.value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> isResumed.value = true
                // Pauses at once from the event instead of waiting for recomposition, and keeps
                // the session prepared for a later resume. runCatching guards against MediaPlayer
                // calls that throw IllegalStateException in the wrong state.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                    isResumed.value = false
                    playerRef.get()?.let { s ->
                        if (!s.isDisposed) {
                            runCatching {
                                if (s.isPrepared && s.player.isPlaying) s.player.pause()
                            }
                        }
                    }
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Leaving composition or changing the owner releases the session and reports not ready.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            playerRef.getAndSet(null)?.release()
            currentOnReadyChanged.value(false)
        }
    }

    // Has no setup work. Its dispose releases the current player and clears readiness whenever
    // videoPath or assetPath changes, and also on leaving composition.
    DisposableEffect(videoPath, assetPath) {
        onDispose {
            playerRef.getAndSet(null)?.release()
            currentOnReadyChanged.value(false)
        }
    }

    // Relaunches when playback permission, the attached texture or the source changes, which
    // cancels the previous run.
    LaunchedEffect(shouldPlay, attachedTexture.value, videoPath, assetPath) {
        val st = attachedTexture.value
        val tv = textureViewRef.value
        // When playback is not wanted, a prepared player is only paused, so the reuse branch below
        // can start it again later.
        if (!shouldPlay) {
            playerRef.get()?.let { s ->
                if (!s.isDisposed) {
                    runCatching {
                        if (s.isPrepared && s.player.isPlaying) s.player.pause()
                    }
                }
            }
            return@LaunchedEffect
        }

        if (st == null || tv == null) return@LaunchedEffect
        if (assetPath.isNullOrBlank() && videoPath.isNullOrBlank()) return@LaunchedEffect

        // A live session is reused: if prepared, it is re-cropped and started. If not yet
        // prepared, it is left for its prepared listener. Either way no second player is built.
        playerRef.get()?.let { session ->
            if (!session.isDisposed) {
                if (session.isPrepared) {
                    applyCenterCropTransform(tv, session.videoWidth, session.videoHeight, tv.width, tv.height)
                    runCatching {
                        if (!session.player.isPlaying) session.player.start()
                    }
                    currentOnReadyChanged.value(true)
                }
                return@LaunchedEffect
            }
        }

        // Waits one frame, then startDelayMs (150 ms for the full-screen wallpaper, 0 by default
        // for previews). The check after the wait re-reads state, because the texture may have
        // been destroyed or playback disabled in the meantime.
        withFrameNanos { }
        if (startDelayMs > 0L) {
            delay(startDelayMs)
        }

        if (!isActive || !currentShouldPlay.value || attachedTexture.value !== st || textureViewRef.value !== tv) {
            return@LaunchedEffect
        }

        // A fixed size takes priority. Otherwise, with 1080 scaling on, the larger side is capped
        // at 1080. For example, a 1440x3200 view gives scale 0.3375 and a 486x1080 buffer. Views
        // whose larger side is 1080 or less keep scale 1. Width is floored at 360 and height at
        // 640. With neither branch, the buffer keeps its default size.
        val (width, height) = textureSize.value
        when {
            fixedBufferSize != null -> st.setDefaultBufferSize(fixedBufferSize.first, fixedBufferSize.second)
            scaleBufferTo1080 && width > 0 && height > 0 -> {
                val maxSide = 1080
                val scale = minOf(1f, maxSide / maxOf(width, height).toFloat())
                val targetWidth = (width * scale).toInt().coerceAtLeast(360)
                val targetHeight = (height * scale).toInt().coerceAtLeast(640)
                st.setDefaultBufferSize(targetWidth, targetHeight)
            }
        }

        val surface = Surface(st)
        val mediaPlayer = MediaPlayer()
        // The session is installed before the data source is set, so the listeners can check
        // identity. Any earlier session returned by getAndSet is released.
        val session = VideoPlayerSession(player = mediaPlayer, surface = surface)
        playerRef.getAndSet(session)?.release()
        try {
            // An asset path takes priority over a file path. The asset is read through its
            // descriptor with offset and length, and the descriptor is closed by use after
            // setDataSource.
            if (!assetPath.isNullOrBlank()) {
                context.assets.openFd(assetPath).use { afd ->
                    mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                }
            } else if (!videoPath.isNullOrBlank()) {
                mediaPlayer.setDataSource(videoPath)
            } else {
                playerRef.compareAndSet(session, null)
                session.release()
                return@LaunchedEffect
            }
            mediaPlayer.setSurface(surface)
            // Loops forever with both channels muted.
            mediaPlayer.isLooping = true
            mediaPlayer.setVolume(0f, 0f)

            // Acts only if this session is still current and not disposed. It records the video
            // size so the effect and surface callbacks can re-crop later. It starts only if
            // playback is still wanted; otherwise it stays prepared for the effect's reuse branch.
            mediaPlayer.setOnPreparedListener { player ->
                if (!session.isDisposed && playerRef.get() === session) {
                    session.isPrepared = true
                    session.videoWidth = player.videoWidth
                    session.videoHeight = player.videoHeight
                    applyCenterCropTransform(tv, player.videoWidth, player.videoHeight, tv.width, tv.height)
                    if (currentShouldPlay.value) {
                        runCatching { player.start() }
                        currentOnReadyChanged.value(true)
                    }
                }
            }
            // Rendering start also reports readiness. Returning false leaves the info event marked
            // as not handled.
            mediaPlayer.setOnInfoListener { _, what, _ ->
                if (
                    what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START &&
                    !session.isDisposed &&
                    playerRef.get() === session &&
                    currentShouldPlay.value
                ) {
                    currentOnReadyChanged.value(true)
                }
                false
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener. Only readiness is cleared here.
            mediaPlayer.setOnErrorListener { _, _, _ ->
                if (playerRef.get() === session) {
                    currentOnReadyChanged.value(false)
                }
                true
            }
            // Returns immediately; the result arrives through the prepared or error listener.
            mediaPlayer.prepareAsync()
        } catch (throwable: Throwable) {
            AppLogger.w("Wallpaper", "Video player init error: ${throwable.message}")
            playerRef.compareAndSet(session, null)
            session.release()
            currentOnReadyChanged.value(false)
        }
    }

    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                isOpaque = true
                // Stored so the effect can apply the crop transform using the view's width and
                // height.
                textureViewRef.value = this
                surfaceTextureListener =
                    object : TextureView.SurfaceTextureListener {
                        // A live prepared player is re-transformed and resumed here without
                        // waiting for the effect.
                        override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                            // Setting attachedTexture relaunches the effect, which builds a player
                            // when none is live.
                            textureSize.value = width to height
                            attachedTexture.value = surfaceTexture
                            playerRef.get()?.let { session ->
                                if (!session.isDisposed) {
                                    if (session.isPrepared) {
                                        applyCenterCropTransform(
                                            this@apply,
                                            session.videoWidth,
                                            session.videoHeight,
                                            this@apply.width,
                                            this@apply.height,
                                        )
                                        if (currentShouldPlay.value) {
                                            runCatching {
                                                if (!session.player.isPlaying) session.player.start()
                                            }
                                            currentOnReadyChanged.value(true)
                                        }
                                    }
                                }
                            }
                        }

                        // Keeps the stored size and the crop in step with the view's new size. The
                        // player itself is left running.
                        override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                            textureSize.value = width to height
                            attachedTexture.value = surfaceTexture
                            playerRef.get()?.let { session ->
                                if (!session.isDisposed && session.isPrepared) {
                                    applyCenterCropTransform(
                                        this@apply,
                                        session.videoWidth,
                                        session.videoHeight,
                                        width,
                                        height,
                                    )
                                }
                            }
                        }

                        // Clears the texture so the effect stops, pauses and releases the session,
                        // and reports not ready. Returning true lets the TextureView release the
                        // SurfaceTexture.
                        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                            attachedTexture.value = null
                            textureSize.value = 0 to 0
                            playerRef.getAndSet(null)?.let { session ->
                                if (!session.isDisposed) {
                                    runCatching {
                                        if (session.isPrepared && session.player.isPlaying) {
                                            session.player.pause()
                                        }
                                    }
                                }
                                session.release()
                            }
                            currentOnReadyChanged.value(false)
                            return true
                        }

                        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) = Unit
                    }
            }
        },
        modifier = modifier,
    )
}

/**
 * When both system battery saver and the app's powerSaveEnabled are on and a preview exists, only
 * the blurred still is shown. powerSaveEnabled also caps the video buffer at 1080.
 */
@Composable
internal fun WallpaperVideoPlayer(
    videoPath: String,
    previewImage: WallpaperImage?,
    blurDp: Float,
    powerSaveEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val powerManager = remember { context.getSystemService(Context.POWER_SERVICE) as? PowerManager }
    // Read once, at first composition, because remember has no keys. Toggling battery saver later
    // has no effect until this composable is created again.
    val systemPowerSaveEnabled = remember { powerManager?.isPowerSaveMode == true }
    val forceDeterministicFallback = systemPowerSaveEnabled && powerSaveEnabled
    if (forceDeterministicFallback && previewImage != null) {
        WallpaperBlurredImage(
            image = previewImage,
            blurDp = blurDp,
            modifier = modifier,
        )
        return
    }
    // Readiness resets to false when videoPath changes, so the preview covers the new video until
    // it renders.
    val isVideoReady = remember(videoPath) { mutableStateOf(false) }
    val density = LocalDensity.current
    // Blur via RenderEffect needs API 31 or higher and blurDp above 0.5; otherwise the video is
    // unblurred. For example, 10 dp at density 2.75 gives 27.5 px. If creation throws, runCatching
    // yields null and the video is shown without blur.
    val blurEffect = remember(blurDp, density) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && blurDp > 0.5f) {
            val blurPx = with(density) { blurDp.dp.toPx() }
            runCatching {
                RenderEffect
                    .createBlurEffect(blurPx, blurPx, Shader.TileMode.CLAMP)
                    .asComposeRenderEffect()
            }.getOrNull()
        } else {
            null
        }
    }
    Box(modifier = modifier) {
        ManagedVideoTextureView(
            videoPath = videoPath,
            assetPath = null,
            fixedBufferSize = null,
            scaleBufferTo1080 = powerSaveEnabled,
            startDelayMs = 150L,
            isPlaybackEnabled = true,
            onReadyChanged = { isVideoReady.value = it },
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Clipping keeps the blurred edges inside the layer's bounds.
                    if (blurEffect != null) {
                        renderEffect = blurEffect
                        clip = true
                    }
                },
        )
        // Drawn after the video so the preview sits on top until the player reports ready.
        if (!isVideoReady.value && previewImage != null) {
            WallpaperBlurredImage(
                image = previewImage,
                blurDp = blurDp,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
internal fun WallpaperGlyph(color: Color, modifier: Modifier = Modifier, pulse: Float = 0f) {
    // A positive pulse adds a filled dot inside the sun circle; its opacity and size grow with pulse.
    val linePath = remember { Path() }
    Canvas(modifier = modifier) {
        val side = size.minDimension
        val strokeWidth = 1.5.dp.toPx()
        // The inset is half the stroke plus 8% of the shorter side, so the stroke stays inside the
        // bounds. For example, a 48 px side with a 3 px stroke gives 1.5 + 3.84 = 5.34 px.
        val inset = strokeWidth / 2f + side * 0.08f
        val targetSize = Size(size.width - inset * 2f, size.height - inset * 2f)
        drawRoundRect(
            color = color,
            topLeft = Offset(inset, inset),
            size = targetSize,
            cornerRadius = CornerRadius(side * 0.16f),
            style = Stroke(width = strokeWidth),
        )
        val left = inset
        val top = inset
        val right = size.width - inset
        val bottom = size.height - inset
        val width = right - left
        // The ridge points are fractions of the inner rect: x from the left, y measured up from
        // the bottom. They trace two peaks, the higher one at 36% across.
        val ridgePath = linePath.apply {
            reset()
            moveTo(left + width * 0.06f, bottom - targetSize.height * 0.10f)
            lineTo(left + width * 0.36f, bottom - targetSize.height * 0.46f)
            lineTo(left + width * 0.56f, bottom - targetSize.height * 0.24f)
            lineTo(left + width * 0.70f, bottom - targetSize.height * 0.36f)
            lineTo(right - width * 0.06f, bottom - targetSize.height * 0.10f)
        }
        drawPath(
            path = ridgePath,
            color = color,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // The sun sits 70% across, the same x as the ridge's second peak, and 30% down the inner
        // rect.
        val sunCenter = Offset(left + width * 0.70f, top + targetSize.height * 0.30f)
        val sunRadius = side * 0.075f
        drawCircle(
            color = color,
            radius = sunRadius,
            center = sunCenter,
            style = Stroke(width = strokeWidth),
        )
        if (pulse > 0f) {
            // For example, pulse 1 gives 0.80 of the color's alpha and a radius of 0.80 of the
            // sun, while pulse 0.5 gives 0.525 and 0.625.
            drawCircle(
                color = color.copy(alpha = color.alpha * (0.25f + pulse * 0.55f)),
                radius = sunRadius * (0.45f + pulse * 0.35f),
                center = sunCenter,
            )
        }
    }
}

/**
 * Plays into a fixed 240x426 buffer, without 1080 scaling or blur. isActive turns playback on and
 * off. The preview image is shown unblurred until the player reports ready.
 */
@Composable
internal fun PresetVideoPreview(
    videoPath: String? = null,
    assetPath: String? = null,
    previewImage: WallpaperImage? = null,
    startDelayMs: Long = 0L,
    isActive: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Readiness resets when either source changes, so the preview image returns until the new clip
    // is ready.
    val isReady = remember(videoPath, assetPath) { mutableStateOf(false) }
    Box(modifier = modifier) {
        ManagedVideoTextureView(
            videoPath = videoPath,
            assetPath = assetPath,
            fixedBufferSize = 240 to 426,
            scaleBufferTo1080 = false,
            startDelayMs = startDelayMs,
            isPlaybackEnabled = isActive,
            onReadyChanged = { isReady.value = it },
            modifier = Modifier.fillMaxSize(),
        )
        if (!isReady.value && previewImage != null) {
            Image(
                bitmap = previewImage.bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
