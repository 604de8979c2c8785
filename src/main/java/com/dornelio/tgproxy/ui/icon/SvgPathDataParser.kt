package com.dornelio.tgproxy.ui.icon

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asComposePath
import androidx.core.graphics.PathParser
import java.util.regex.Pattern

/**
 * Stateless helpers that turn pasted SVG markup or raw path data into a path. Every entry point
 * runs extractPathData first.
 */
object SvgPathDataParser {
    // Extract 'd' attribute from SVG text if pasted, or use raw path string
    private val PATH_D_PATTERN = Pattern.compile("(?<![\\w-])d\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE)

    // Very strict character sets to ensure commands are strictly matching SVG standard commands and numeric tokens only
    private val VALID_SVG_CHARS_REGEX = Regex("^[MmLlHhVvCcSsQqTtAaZzEe0-9\\s,.+-]+$")
    
    // SVG move command pattern: must have 'M' or 'm' followed by coordinate magnitudes.
    private val MOVE_COMMAND_REGEX = Regex("(?i)[Mm]\\s*[-+]?[0-9]")

    // Detect if we are running on an Android runtime (its VM name contains "Dalvik")
    private val isAndroidRuntime: Boolean by lazy {
        // ART reports a VM name containing "Dalvik" too, so this is true on any Android device and
        // false on a plain JVM.
        val vmName = System.getProperty("java.vm.name")
        vmName != null && vmName.contains("Dalvik", ignoreCase = true)
    }

    /**
     * Extracts valid raw SVG path data string from input.
     */
    fun extractPathData(rawInput: String): String {
        var text = rawInput.trim()

        // Strip markdown code fence lines
        if (text.startsWith("```")) {
            val lines = text.lines()
            val filteredLines = lines.filterNot { it.trim().startsWith("```") }
            text = filteredLines.joinToString("\n").trim()
        }

        // Try matching d="..." attributes
        val matcher = PATH_D_PATTERN.matcher(text)
        val extractedDPaths = mutableListOf<String>()
        // Every non-blank d value is collected. Several <path> elements are merged into one path,
        // and each d normally starts with a move command.
        while (matcher.find()) {
            val d = matcher.group(1)?.trim()
            if (!d.isNullOrEmpty()) {
                extractedDPaths.add(d)
            }
        }

        if (extractedDPaths.isNotEmpty()) {
            // Join found 'd' paths with a space
            return extractedDPaths.joinToString(" ")
        }

        // If no d="..." matched, assume it's a standalone raw path string
        return text
    }

    /**
     * Validates the parsed SVG string for safety and correctness.
     */
    fun validatePathData(rawInput: String): Boolean {
        val cleanPath = extractPathData(rawInput)
        if (cleanPath.isBlank()) return false

        // Validate character safety
        if (!VALID_SVG_CHARS_REGEX.matches(cleanPath)) {
            return false
        }

        // Validate there is at least one valid start coordinate
        if (!MOVE_COMMAND_REGEX.containsMatchIn(cleanPath)) {
            return false
        }

        // Verify we can parse it using Android graphics APIs if we're running on Android runtime
        if (isAndroidRuntime) {
            return try {
                val testPath = PathParser.createPathFromPathData(cleanPath)
                // Data that parses but yields no segments is treated as invalid.
                testPath != null && !testPath.isEmpty
            } catch (e: Throwable) {
                false
            }
        }

        return true
    }

    /**
     * Parses path data and scales it to the targetSize for Jetpack Compose Canvas.
     * Returns null if on non-Android runtime or if the path is malformed/empty.
     */
    fun createScaledComposePath(
        rawInput: String,
        targetSize: Size,
        paddingPx: Float = 0f
    ): androidx.compose.ui.graphics.Path? {
        val cleanPath = extractPathData(rawInput)
        if (cleanPath.isBlank()) return null

        return try {
            // Any parse failure, including one thrown by the parser, ends in null through the
            // outer catch.
            val nativePath: Path = PathParser.createPathFromPathData(cleanPath) ?: return null
            if (nativePath.isEmpty) return null

            // Compute raw dimensions of the path
            val bounds = RectF()
            nativePath.computeBounds(bounds, true)

            val boundWidth = bounds.width()
            val boundHeight = bounds.height()

            // Flat paths, such as a purely horizontal line, are rejected because the scale below
            // would divide by about zero.
            if (boundWidth <= 0.001f || boundHeight <= 0.001f) return null

            // Scale to fit the canvas bound rect
            val availableWidth = (targetSize.width - 2 * paddingPx).coerceAtLeast(1f)
            val availableHeight = (targetSize.height - 2 * paddingPx).coerceAtLeast(1f)

            val scaleX = availableWidth / boundWidth
            val scaleY = availableHeight / boundHeight

            // To maintain proportional geometry of symbols, use a single uniform scale factor
            val uniformScale = scaleX.coerceAtMost(scaleY)

            // Scaled dimension bounds
            val scaledWidth = boundWidth * uniformScale
            val scaledHeight = boundHeight * uniformScale

            // Calculate translation to center the shape inside target canvas
            val translateX = (targetSize.width - scaledWidth) / 2f - (bounds.left * uniformScale)
            // Centering uses the full target size, so equal padding on both sides leaves the
            // centre unchanged. In the example, translateY = (48 - 24) / 2 - top * 2 = 12 - 2 *
            // top.
            val translateY = (targetSize.height - scaledHeight) / 2f - (bounds.top * uniformScale)

            // Transform native path using Matrix
            val matrix = Matrix()
            // Scale comes before translate, so the translation is in target pixels rather than
            // path units.
            matrix.postScale(uniformScale, uniformScale)
            matrix.postTranslate(translateX, translateY)
            // The path is transformed in place. Each call gets its own path from the parser.
            val transformedPath = nativePath.apply { transform(matrix) }

            transformedPath.asComposePath()
        } catch (e: Throwable) {
            null
        }
    }
}
