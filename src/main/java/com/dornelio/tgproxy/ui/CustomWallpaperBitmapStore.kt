package com.dornelio.tgproxy.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the user's custom chat wallpaper decoded in memory, so it is not re-read from disk on
 * recompositions.
 *
 * Decoding runs off the main thread and the decoded bitmap is held in a single process memory
 * slot. The cache key is `path#revision`, so a new revision invalidates the slot. A small
 * parallel cache holds *blurred* frames so changing blur does not re-blur on every recomposition;
 * see [getBlurred].
 */
object CustomWallpaperBitmapStore {

    /** Cap (px) for the working buffer used when blurring. Aggressive downscale keeps blur cheap. */
    private const val WORK_EDGE = 540f

    /** Opaque alpha for the packed [Bitmap] pixels fed back into Compose. */
    private const val OPAQUE = 0xFF000000.toInt()

    private val decodeMutex = Mutex()

    /** Guards the blurred-frame cache independently of the decode mutex. */
    private val blurMutex = Mutex()

    /**
     * Volatile lets peek see the latest image from any thread without taking decodeMutex.
     */
    @Volatile
    private var cached: WallpaperImage? = null

    /**
     * Recently blurred frames, keyed by `wallpaperKey@quantizedBlur`. Access-ordered and limited
     * to five entries; the least recently used one is dropped first. Accessed through [blurMutex].
     */
    private val blurCache = object : LinkedHashMap<String, ImageBitmap>(6, 0.75f, true) {
        // This is checked after each insert, so at most five entries remain.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?): Boolean =
            size > 5
    }

    /** Returns the cached image if it still corresponds to [key], else null. */
    fun peek(key: String): WallpaperImage? = cached?.takeIf { it.key == key }

    /**
     * Decodes the wallpaper for [path] off the main thread and caches it. Re-uses an in-memory hit
     * when the same `path#revision` key is requested again.
     */
    suspend fun load(context: Context, path: String, revision: Long): WallpaperImage? =
        decodeMutex.withLock {
            val key = "$path#$revision"
            // Because this runs under decodeMutex, concurrent loads of the same key decode only
            // once.
            peek(key)?.let { return@withLock it }

            val image = withContext(Dispatchers.IO) {
                val file = File(path)
                // A missing file or asset, or an image that cannot be decoded, yields null and
                // leaves the previous cached image untouched.
                val bitmap = runCatching {
                    if (file.isFile) {
                        val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
                        BitmapFactory.decodeFile(path, opts)
                    } else {
                        val assetPath = path.removePrefix("assets://").removePrefix("/")
                        context.assets.open(assetPath).use { input ->
                            val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
                            BitmapFactory.decodeStream(input, null, opts)
                        }
                    }
                }.getOrNull() ?: return@withContext null
                // Pre-upload the bitmap on this thread so its first draw is cheaper on the main thread.
                bitmap.prepareToDraw()
                // Assets always report 0 bytes.
                val sizeBytes = if (file.isFile) file.length() else 0L
                WallpaperImage(
                    key = key,
                    bitmap = bitmap.asImageBitmap(),
                    width = bitmap.width,
                    height = bitmap.height,
                    fileSizeBytes = sizeBytes,
                )
            }
            if (image != null) {
                cached = image
                // A new image supersedes any blur derived from the old one.
                blurMutex.withLock { blurCache.clear() }
            }
            image
        }

    /** Drops the cached image and all blurred frames. */
    suspend fun clear() {
        decodeMutex.withLock { cached = null }
        blurMutex.withLock { blurCache.clear() }
    }

    /**
     * Returns a blurred version of [image] at [blurDp].
     *
     * The blur is a separable 3-pass box blur (≈Gaussian) applied to a copy downscaled to at most
     * [WORK_EDGE] px on its longer edge. The frame is cached per `(image, quantized blur)`, so
     * returning to a level already seen is instant. Runs the blur off the main thread.
     */
    suspend fun getBlurred(image: WallpaperImage, blurDp: Float): ImageBitmap {
        if (blurDp <= 0.5f) return image.bitmap
        // 0.5dp quantization keeps slider steps from each triggering a fresh blur.
        val q = (blurDp * 2f).roundToInt()
        val key = "${image.key}@$q"
        // The lock is held only for lookup and insert. The blur runs unlocked, so two callers with
        // the same key may both compute it, and the later insert wins.
        blurMutex.withLock { blurCache[key] }?.let { return it }

        val src = image.bitmap.asAndroidBitmap()
        val scale = min(1f, WORK_EDGE / maxOf(src.width, src.height))
        // Box radius in working-buffer pixels, at least 1.
        val r = (2.5f * blurDp * scale).roundToInt().coerceAtLeast(1)

        val blurred = withContext(Dispatchers.Default) {
            val w = (src.width * scale).roundToInt().coerceAtLeast(1)
            val h = (src.height * scale).roundToInt().coerceAtLeast(1)
            val small = Bitmap.createScaledBitmap(src, w, h, true)
            val pixels = IntArray(w * h)
            small.getPixels(pixels, 0, w, 0, 0, w, h)
            // createScaledBitmap can return src itself when the size is unchanged (scale 1), and
            // recycling it then would destroy the cached wallpaper bitmap.
            if (small !== src) small.recycle()
            val tmp = IntArray(pixels.size)
            repeat(3) {
                // Each round goes pixels → tmp → pixels, so after the loop the result sits in
                // pixels.
                boxBlurHorizontal(pixels, tmp, w, h, r)
                boxBlurVertical(tmp, pixels, w, h, r)
            }
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
        }
        blurMutex.withLock { blurCache[key] = blurred }
        return blurred
    }

    /** One horizontal pass of a running-sum box blur: [src] → [dst]. */
    private fun boxBlurHorizontal(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val div = r * 2 + 1
        val last = w - 1
        for (y in 0 until h) {
            val row = y * w
            var sr = 0
            var sg = 0
            var sb = 0
            // This seeds the window for x = 0. With r = 2 it sums src[0] three times plus src[1]
            // and src[2].
            for (i in -r..r) {
                val p = src[row + i.coerceIn(0, last)]
                sr += p shr 16 and 0xFF
                sg += p shr 8 and 0xFF
                sb += p and 0xFF
            }
            for (x in 0 until w) {
                // Alpha is always forced opaque, so transparent regions of the source come out
                // opaque.
                dst[row + x] = OPAQUE or (sr / div shl 16) or (sg / div shl 8) or (sb / div)
                // After writing x, the window slides one step by dropping x−r and adding x+r+1.
                // Indices past either edge clamp to the edge pixel, so the border pixel is
                // repeated.
                val pOut = src[row + (x - r).coerceIn(0, last)]
                val pIn = src[row + (x + r + 1).coerceIn(0, last)]
                sr += (pIn shr 16 and 0xFF) - (pOut shr 16 and 0xFF)
                sg += (pIn shr 8 and 0xFF) - (pOut shr 8 and 0xFF)
                sb += (pIn and 0xFF) - (pOut and 0xFF)
            }
        }
    }

    /** One vertical pass of a running-sum box blur: [src] → [dst]. */
    private fun boxBlurVertical(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val div = r * 2 + 1
        val last = h - 1
        for (x in 0 until w) {
            var sr = 0
            var sg = 0
            var sb = 0
            for (i in -r..r) {
                val p = src[i.coerceIn(0, last) * w + x]
                sr += p shr 16 and 0xFF
                sg += p shr 8 and 0xFF
                sb += p and 0xFF
            }
            for (y in 0 until h) {
                dst[y * w + x] = OPAQUE or (sr / div shl 16) or (sg / div shl 8) or (sb / div)
                val pOut = src[(y - r).coerceIn(0, last) * w + x]
                val pIn = src[(y + r + 1).coerceIn(0, last) * w + x]
                sr += (pIn shr 16 and 0xFF) - (pOut shr 16 and 0xFF)
                sg += (pIn shr 8 and 0xFF) - (pOut shr 8 and 0xFF)
                sb += (pIn and 0xFF) - (pOut and 0xFF)
            }
        }
    }
}
