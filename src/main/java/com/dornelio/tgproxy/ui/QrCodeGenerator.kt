/*
 * Renders a string as a styled QR code bitmap using ZXing. The encoder builds a module matrix at
 * its natural size, including a one-module quiet zone. That matrix is scaled onto a square bitmap
 * of sizePx and drawn module by module as small rounded squares, with the three finder patterns in
 * the accent colour and the rest in the dark colour. When a logo is given, a central circle of
 * modules is left undrawn and a bordered badge holding the clipped logo is painted over it.
 */
package com.dornelio.tgproxy.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrCodeGenerator {
    /**
     * Returns null for blank content or when encoding or drawing throws, for example when the
     * content exceeds QR capacity or sizePx is not positive, so callers must handle a missing
     * image.
     */
    fun generateQrBitmap(
        content: String,
        sizePx: Int = 720,
        accentColor: Int = Color.parseColor("#00E5FF"),
        darkColor: Int = Color.WHITE,
        backgroundColor: Int = Color.TRANSPARENT,
        logoBitmap: Bitmap? = null
    ): Bitmap? {
        if (content.isBlank()) return null

        return try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 1, // quiet-zone size in modules
                EncodeHintType.ERROR_CORRECTION to if (logoBitmap != null) {
                    // Level M can restore more damaged codewords than L, which lets a scanner
                    // still read the code when the central modules are left blank for the logo.
                    ErrorCorrectionLevel.M
                } else {
                    ErrorCorrectionLevel.L
                }
            )

            val writer = QRCodeWriter()
            // Passing 0 for width and height yields the smallest matrix, one cell per module plus
            // the margin, so width and height equal the module count; for a version 1 code that is
            // 21 + 2 = 23.
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, 0, 0, hints)
            val bitmapWidth = bitMatrix.width
            val bitmapHeight = bitMatrix.height

            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(backgroundColor)

            // Pixels per module; with 23 modules and 720 px this is about 31.3, a fraction, so
            // module edges fall between pixels.
            val scaleFactor = sizePx.toFloat() / bitmapWidth

            val dataPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = darkColor
                style = Paint.Style.FILL
            }

            val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = accentColor
                style = Paint.Style.FILL
            }

            // Find the offset of the top-left finder pattern (skips the quiet zone along the diagonal)
            var minFinderOffset = 0
            // With MARGIN 1 the first dark diagonal cell is (1,1), the corner of the top-left
            // finder, so the offset becomes 1; the width bound stops the loop on an all-light
            // matrix.
            while (minFinderOffset < bitmapWidth && !bitMatrix.get(minFinderOffset, minFinderOffset)) {
                minFinderOffset++
            }
            val finderPatternWidth = 7

            // Circular area in the middle left free for the logo
            val centerPointX = bitmapWidth / 2f
            val centerPointY = bitmapHeight / 2f
            // Radius in module units, e.g. 2.76 modules for a width of 23, which scales to 0.12 ×
            // sizePx = 86.4 px at 720, wider than the 64.8 px half-width of the logo badge drawn
            // later.
            val logoRadiusModules = if (logoBitmap != null) bitmapWidth * 0.12f else 0f

            for (y in 0 until bitmapHeight) {
                for (x in 0 until bitmapWidth) {
                    // Tests the module's centre, hence the +0.5, against the circle, so a module
                    // is dropped only when its middle lies inside.
                    val isSafeLogoArea = logoBitmap != null && (x + 0.5f - centerPointX) * (x + 0.5f - centerPointX) + (y + 0.5f - centerPointY) * (y + 0.5f - centerPointY) <= logoRadiusModules * logoRadiusModules
                    if (isSafeLogoArea) continue

                    if (bitMatrix.get(x, y)) {
                        val left = x * scaleFactor
                        val top = y * scaleFactor
                        val right = (x + 1) * scaleFactor
                        val bottom = (y + 1) * scaleFactor

                        // Is it a finder pattern block?
                        val inFinderRow = y >= minFinderOffset && y < minFinderOffset + finderPatternWidth
                        val inFinderColumn = x >= minFinderOffset && x < minFinderOffset + finderPatternWidth
                        // The other two finders are mirrored from the right and bottom edges by
                        // the same offset; with width 23 the top-right one spans x from 15 to 21.
                        val isFinderPattern = (inFinderColumn && inFinderRow) || // top-left
                                (x >= bitmapWidth - minFinderOffset - finderPatternWidth && x < bitmapWidth - minFinderOffset && inFinderRow) || // top-right
                                (inFinderColumn && y >= bitmapHeight - minFinderOffset - finderPatternWidth && y < bitmapHeight - minFinderOffset) // bottom-left

                        val paint = if (isFinderPattern) accentPaint else dataPaint

                        // Draw each module as a slightly inset rounded square
                        val cornerRadius = scaleFactor * 0.15f
                        // The 0.3 px inset on every side leaves a thin gap between neighbouring
                        // modules.
                        canvas.drawRoundRect(
                            left + 0.3f, top + 0.3f, right - 0.3f, bottom - 0.3f,
                            cornerRadius, cornerRadius, paint
                        )
                    }
                }
            }

            // Draw center logo if provided
            if (logoBitmap != null) {
                // The badge is 18% of the bitmap and the logo 74% of the badge: 129.6 px and about
                // 95.9 px at 720.
                val backgroundSizePx = sizePx * 0.18f
                val logoSizePx = backgroundSizePx * 0.74f
                
                val cX = sizePx / 2f
                val cY = sizePx / 2f

                val bgLeft = cX - backgroundSizePx / 2f
                val bgTop = cY - backgroundSizePx / 2f
                val bgRight = cX + backgroundSizePx / 2f
                val bgBottom = cY + backgroundSizePx / 2f
                val bgRadius = backgroundSizePx * 0.28f

                // Solid badge behind the logo
                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // With the default transparent background this fill changes nothing under the
                    // default blend mode; only an opaque background colour gives a solid badge.
                    color = backgroundColor
                    style = Paint.Style.FILL
                }
                canvas.drawRoundRect(bgLeft, bgTop, bgRight, bgBottom, bgRadius, bgRadius, bgPaint)

                // Stroke around logo background
                val bgStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = accentColor
                    style = Paint.Style.STROKE
                    strokeWidth = sizePx * 0.007f
                }
                canvas.drawRoundRect(bgLeft, bgTop, bgRight, bgBottom, bgRadius, bgRadius, bgStrokePaint)

                val iconLeft = cX - logoSizePx / 2f
                val iconTop = cY - logoSizePx / 2f
                val iconRight = iconLeft + logoSizePx
                val iconBottom = iconTop + logoSizePx
                val iconRectF = RectF(iconLeft, iconTop, iconRight, iconBottom)

                // Draw logo with rounded clipping
                val path = Path().apply {
                    addRoundRect(iconRectF, logoSizePx * 0.22f, logoSizePx * 0.22f, Path.Direction.CW)
                }
                // Saving before the clip and restoring after it keeps the rounded clip limited to
                // the logo drawing.
                canvas.save()
                canvas.clipPath(path)
                canvas.drawBitmap(logoBitmap, null, iconRectF, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                canvas.restore()
            }

            bitmap
        } catch (e: Exception) {
            null
        }
    }
}
