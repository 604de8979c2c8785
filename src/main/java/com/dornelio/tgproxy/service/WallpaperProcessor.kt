/*
 * Imports a picked image or video from a content Uri into app-owned files. Each import first
 * copies the source into a staged temp file beside the output, probes that copy, and then writes
 * the result. Images are downscaled to a cover size, rotated and mirrored per EXIF, and written as
 * JPEG. Videos are moved into place with a JPEG preview frame and display metadata. The size,
 * sample and orientation helpers are pure functions used by importToFile, both imports share
 * openInputStreamFallback, and the staged file is deleted in a finally block on every path.
 */
package com.dornelio.tgproxy.service

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

object WallpaperProcessor {

    private const val JPEG_QUALITY = 90

    const val COVER_SHORT_EDGE = 1080
    const val COVER_LONG_EDGE  = 2400
    /**
     * Equals 1440 × 2400, a cap on the total output area applied after the cover scale.
     */
    const val MAX_PIXELS       = 3_456_000

    // Downscales (never upscales) so the image still covers the target edges, capped at MAX_PIXELS.
    fun computeTargetSize(srcWidth: Int, srcHeight: Int): Pair<Int, Int> {
        require(srcWidth > 0 && srcHeight > 0) { "Invalid image size ${srcWidth}x$srcHeight" }

        val shortEdge = min(srcWidth, srcHeight).toFloat()
        val longEdge  = max(srcWidth, srcHeight).toFloat()

        // The larger of the two ratios makes both edges reach their targets; for 4000x3000 that is
        // max(1080/3000, 2400/4000) = 0.6. Sources already smaller get 1, so 800x600 stays
        // 800x600.
        val coverScale = max(
            COVER_SHORT_EDGE / shortEdge,
            COVER_LONG_EDGE  / longEdge
        ).coerceAtMost(1f)

        // For 4000x3000 this is 12,000,000 × 0.36 = 4,320,000, which is above the cap, so
        // extraScale = sqrt(0.8) ≈ 0.894 and the final scale is about 0.537, giving 2147x1610. The
        // cap can therefore leave an edge below its cover target.
        val areaAfterScale = srcWidth.toLong() * srcHeight * coverScale * coverScale
        val extraScale = if (areaAfterScale > MAX_PIXELS) {
            sqrt(MAX_PIXELS.toDouble() / areaAfterScale).toFloat()
        } else {
            1f
        }

        val finalScale = coverScale * extraScale

        // The floor of 1 keeps a very thin image from rounding one edge to zero.
        return (srcWidth * finalScale).roundToInt().coerceAtLeast(1) to
               (srcHeight * finalScale).roundToInt().coerceAtLeast(1)
    }

    // Largest power of two that keeps both decoded edges at or above the requested size.
    fun computeInSampleSize(srcWidth: Int, srcHeight: Int, reqWidth: Int, reqHeight: Int): Int {
        var s = 1
        // Each doubling must still leave both edges at or above the target. For 8000x6000 with a
        // 2147x1610 target, s=2 passes (4000, 3000) but s=4 gives 2000 < 2147, so 2 is returned.
        while (srcWidth / (s * 2) >= reqWidth && srcHeight / (s * 2) >= reqHeight) {
            s *= 2
        }
        return s
    }

    /**
     * The result is read as a rotation followed by an optional horizontal mirror, in that order,
     * because importToFile applies the mirror after the rotation. Unknown values map to the
     * identity.
     */
    fun orientationTransform(exifOrientation: Int): OrientationTransform = when (exifOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90         -> OrientationTransform(90,  false)
        ExifInterface.ORIENTATION_TRANSPOSE         -> OrientationTransform(90,  true)
        ExifInterface.ORIENTATION_ROTATE_180        -> OrientationTransform(180, false)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL   -> OrientationTransform(0,   true)
        ExifInterface.ORIENTATION_ROTATE_270        -> OrientationTransform(270, false)
        ExifInterface.ORIENTATION_TRANSVERSE        -> OrientationTransform(270, true)
        ExifInterface.ORIENTATION_FLIP_VERTICAL     -> OrientationTransform(180, true)
        ExifInterface.ORIENTATION_NORMAL            -> OrientationTransform(0,   false)
        else                                        -> OrientationTransform(0,   false)
    }

    data class OrientationTransform(
        val rotationDegrees: Int,
        val mirrorX: Boolean
    ) {
        /**
         * True for quarter turns, where the output width and height trade places.
         */
        val swapsAxes get() = rotationDegrees == 90 || rotationDegrees == 270
    }

    // Tries the resolver's stream, asset descriptor and file descriptor in turn, then a plain file path.
    fun openInputStreamFallback(resolver: ContentResolver, uri: Uri): InputStream {
        // runCatching is inline, so the `return` leaves the whole function. A thrown exception or
        // a null result falls through to the next attempt.
        runCatching {
            resolver.openInputStream(uri)?.let { return it }
        }

        runCatching {
            resolver.openAssetFileDescriptor(uri, "r")?.createInputStream()?.let { return it }
        }

        runCatching {
            resolver.openFileDescriptor(uri, "r")?.let { pfd ->
                return ParcelFileDescriptor.AutoCloseInputStream(pfd)
            }
        }

        if (uri.scheme == "file") {
            val path = uri.path
            if (!path.isNullOrBlank()) {
                val file = File(path)
                if (file.exists() && file.canRead()) {
                    return file.inputStream()
                }
            }
        }

        throw IOException("Cannot open image stream")
    }

    fun importToFile(
        resolver: ContentResolver,
        uri: Uri,
        outFile: File
    ): Pair<Int, Int> {
        // The staged name carries a millisecond timestamp to avoid clashing with the output file
        // or an earlier stage.
        val parentDir = outFile.parentFile ?: File(System.getProperty("java.io.tmpdir") ?: ".")
        val stagedFile = File(parentDir, "${outFile.nameWithoutExtension}_stage_${System.currentTimeMillis()}.tmp")
        try {
            openInputStreamFallback(resolver, uri).use { ins ->
                stagedFile.outputStream().use { out ->
                    ins.copyTo(out)
                    // Flushes the copy to storage before the decoder reopens it by path.
                    out.fd.sync()
                }
            }

            val probeWidth: Int
            val probeHeight: Int
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
                // A bounds-only decode allocates no pixels and leaves outWidth and outHeight at -1
                // when the format is not recognised, which the next check rejects.
                BitmapFactory.decodeFile(stagedFile.absolutePath, this)
                probeWidth  = outWidth
                probeHeight = outHeight
            }
            if (probeWidth <= 0 || probeHeight <= 0) throw IOException("Unsupported image format")

            // A missing or unreadable EXIF block is treated as normal orientation.
            val exifOrientation = try {
                val exif = ExifInterface(stagedFile.absolutePath)
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } catch (_: Exception) {
                ExifInterface.ORIENTATION_NORMAL
            }
            val transform = orientationTransform(exifOrientation)

            // The target uses the stored (unrotated) size. Scaling happens before rotation in the
            // matrix, so a quarter-turn output is targetH wide and targetW high.
            val (targetW, targetH) = computeTargetSize(probeWidth, probeHeight)

            val decodeOptions = BitmapFactory.Options().apply {
                // Power-of-two subsampling only cuts decode memory; the matrix scale below brings
                // the bitmap to the exact target.
                inSampleSize  = computeInSampleSize(probeWidth, probeHeight, targetW, targetH)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val decoded = BitmapFactory.decodeFile(stagedFile.absolutePath, decodeOptions)
                ?: throw IOException("Image decode failed")

            val matrix = Matrix()
            // The scale uses the actual decoded size, which absorbs the coarse inSampleSize step.
            // Rotation and mirroring are appended after it.
            matrix.postScale(targetW.toFloat() / decoded.width, targetH.toFloat() / decoded.height)
            if (transform.rotationDegrees != 0) matrix.postRotate(transform.rotationDegrees.toFloat())
            if (transform.mirrorX) matrix.postScale(-1f, 1f)

            val normalized = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            // createBitmap can hand back the same instance for an identity transform, so the
            // source is recycled only when a new bitmap was made.
            if (normalized != decoded) decoded.recycle()

            try {
                outFile.outputStream().use { out ->
                    if (!normalized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) throw IOException("JPEG encode failed")
                    out.fd.sync()
                }
                // Reports the post-rotation size that was actually encoded.
                return normalized.width to normalized.height
            } finally {
                normalized.recycle()
            }
        } finally {
            // Runs on success and on every failure, so no stage file is left behind.
            stagedFile.delete()
        }
    }

    data class VideoMetadata(
        val width: Int,
        val height: Int,
        val durationSec: Int,
        val fileSizeBytes: Long,
        val mimeType: String
    )

    // Checks the MIME type, then the extension, and finally probes the content for a video track.
    fun isVideoUri(resolver: ContentResolver, uri: Uri): Boolean {
        /**
         * A resolver that throws is handled the same as one with no type, falling back to the
         * extension check.
         */
        val mime = runCatching { resolver.getType(uri) }.getOrNull()
        if (mime != null) {
            when {
                mime.startsWith("video/", ignoreCase = true) -> return true
                mime.startsWith("image/", ignoreCase = true) -> return false
            }
        }
        val path = (uri.path ?: uri.toString()).lowercase()
        val videoExtensions = listOf(
            ".mp4", ".mkv", ".webm", ".3gp", ".mov", ".ts",
            ".m4v", ".avi", ".flv", ".ogv"
        )
        /**
         * The "?" form matches an extension followed by a query when the check falls back to the
         * whole Uri string, such as "clip.mp4?x=1".
         */
        if (videoExtensions.any { path.endsWith(it) || path.contains("$it?") }) return true

        /**
         * As a last resort, the content itself is probed for a video track; any Throwable counts
         * as not a video.
         */
        val retriever = MediaMetadataRetriever()
        return try {
            when {
                uri.scheme == "file" -> {
                    val file = uri.path?.let(::File)
                    if (file != null && file.exists()) {
                        retriever.setDataSource(file.absolutePath)
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes"
                    } else false
                }
                else -> {
                    // `use` closes the descriptor after probing. A null descriptor yields false.
                    resolver.openFileDescriptor(uri, "r")?.use { pfd ->
                        retriever.setDataSource(pfd.fileDescriptor)
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes"
                    } ?: false
                }
            }
        } catch (_: Throwable) {
            false
        } finally {
            runCatching { retriever.release() }
        }
    }

    fun importVideoToFile(
        resolver: ContentResolver,
        uri: Uri,
        outVideoFile: File,
        outPreviewFile: File
    ): VideoMetadata {
        val parentDir = outVideoFile.parentFile ?: File(System.getProperty("java.io.tmpdir") ?: ".")
        val stagedFile = File(parentDir, "${outVideoFile.nameWithoutExtension}_stage_${System.currentTimeMillis()}.tmp")

        try {
            openInputStreamFallback(resolver, uri).use { ins ->
                stagedFile.outputStream().use { out ->
                    ins.copyTo(out)
                    out.fd.sync()
                }
            }
            // An empty copy is rejected before the retriever is given it.
            if (!stagedFile.exists() || stagedFile.length() == 0L)
                throw IOException("Empty or unreadable video file")

            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(stagedFile.absolutePath)

                val hasVideo = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO
                ) == "yes"
                if (!hasVideo) throw IOException("File does not contain a video stream")

                val rawWidth  = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                )?.toIntOrNull() ?: 1080
                val rawHeight = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                )?.toIntOrNull() ?: 1920

                val rotationMeta = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
                )?.toIntOrNull() ?: 0
                // A stored 1920x1080 stream with rotation 90 is reported as 1080x1920, the size as
                // displayed.
                val isRotated90 = rotationMeta == 90 || rotationMeta == 270
                val displayWidth  = if (isRotated90) rawHeight else rawWidth
                val displayHeight = if (isRotated90) rawWidth  else rawHeight

                val durationMs = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
                )?.toLongOrNull() ?: 0L
                // Integer division truncates and the floor is 1 second, so 400 ms and a missing
                // duration both give 1.
                val durationSec = (durationMs / 1000L).toInt().coerceAtLeast(1)

                val mimeType = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_MIMETYPE
                ) ?: "video/mp4"

                // The sync frame nearest the start is decoded quickly. If that fails, any
                // representative frame is used instead.
                val rawFrame: Bitmap? =
                    retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        ?: retriever.getFrameAtTime()

                if (rawFrame != null) {
                    try {
                        // Frames from the retriever are already display-oriented, so the preview
                        // matches the reported display size without further rotation.
                        val (tw, th) = computeTargetSize(rawFrame.width, rawFrame.height)
                        // createScaledBitmap may return rawFrame itself when the size is
                        // unchanged, hence the identity check before recycling.
                        val scaled = Bitmap.createScaledBitmap(rawFrame, tw, th, true)
                        outPreviewFile.outputStream().use { out ->
                            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
                            out.fd.sync()
                        }
                        scaled.let { if (it != rawFrame) it.recycle() }
                    } finally {
                        // rawFrame is recycled exactly once here, including the case where it was
                        // also the scaled bitmap.
                        rawFrame.recycle()
                    }
                }
                // renameTo can fail, for example across filesystems. In that case the bytes are
                // copied and the stage is removed.
                if (!stagedFile.renameTo(outVideoFile)) {
                    stagedFile.copyTo(outVideoFile, overwrite = true)
                    stagedFile.delete()
                }

                return VideoMetadata(
                    width         = displayWidth,
                    height        = displayHeight,
                    durationSec   = durationSec,
                    fileSizeBytes = outVideoFile.length(),
                    mimeType      = mimeType
                )
            } finally {
                runCatching { retriever.release() }
            }
        } finally {
            // After a successful rename there is nothing left to delete, so this only matters on
            // failure paths.
            stagedFile.delete()
        }
    }
}
