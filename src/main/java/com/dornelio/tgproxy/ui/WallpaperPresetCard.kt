/*
 * Draws a fixed-size 112×168 dp card for one wallpaper preset, with a preview area on top and a
 * two-line caption below. The preview image is resolved from the preset once and loaded through
 * rememberWallpaperImage. Video presets pass it to PresetVideoPreview, and other presets draw it
 * cropped. Tapping the card gives haptic feedback and then calls onSelect. A delete badge appears
 * only for removable presets when a delete callback is supplied. The card keeps no selection
 * state: isActive from the caller drives the border and the title styling.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.service.WallpaperPreset
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlin.math.roundToInt

@Composable
fun WallpaperPresetCard(
    preset: WallpaperPreset,
    isActive: Boolean,
    accentColor: Color,
    onSelect: () -> Unit,
    onDelete: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    // Keyed on preset, so the path is resolved again only when a different preset is passed, not
    // when isActive or accentColor changes and the card recomposes.
    val previewPath = remember(preset) { preset.resolveStaticPreviewPath() }
    // The result can be null; a non-video preset then shows only the black background of the
    // preview box.
    val previewImage = rememberWallpaperImage(previewPath, 0L)

    // The clip comes before springPress and clickable, so the press effect stays inside the 14 dp
    // rounded corners that the Surface shape and border also use. An active card gets a 1.5 dp
    // accent-coloured border; an inactive one gets a 1 dp amoledBorder.
    Surface(
        modifier = modifier
            .width(112.dp)
            .height(168.dp)
            .clip(RoundedCornerShape(14.dp))
            .springPress()
            .clickable { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onSelect() },
        shape = RoundedCornerShape(14.dp),
        color = Color.Transparent,
        border = BorderStroke(
            if (isActive) 1.5.dp else 1.dp,
            if (isActive) accentColor else amoledBorder,
        ),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The top corners are 13 dp, 1 dp less than the card's 14 dp, and the bottom corners
            // stay square where the caption starts.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(108.dp)
                    .clip(RoundedCornerShape(topStart = 13.dp, topEnd = 13.dp))
                    .background(Color.Black),
            ) {
                // Only the exact type string "video" takes this branch; any other value falls
                // through to the static image.
                if (preset.type == "video") {
                    // Only an .mp4 preview asset can stand in for the video; otherwise the main asset is used
                    PresetVideoPreview(
                        preset.filePath,
                        preset.previewAssetPath?.takeIf { it.endsWith(".mp4") } ?: preset.assetPath,
                        previewImage,
                        150L,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else if (previewImage != null) {
                    Image(
                        bitmap = previewImage.bitmap,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }

                // Both checks are needed: a built-in preset never shows the badge, even when a
                // delete callback is given.
                if (onDelete != null && !preset.isBuiltIn) {
                    // The badge has its own clickable nested inside the card's clickable, so a tap
                    // on the badge is handled here and does not also select the preset.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.7f))
                            .border(1.dp, Color(0xFFEF4444).copy(alpha = 0.6f), CircleShape)
                            .springPress()
                            .clickable { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onDelete() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "×",
                            color = Color(0xFFEF4444),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 7.dp, vertical = 5.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // A string resource wins over the plain title when titleRes is set; either is cut
                // to one line with an ellipsis.
                Text(
                    text = preset.titleRes?.let { stringResource(it) } ?: preset.title,
                    color = if (isActive) textWhite else textMuted,
                    fontSize = 11.sp,
                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Both values are rounded for display, e.g. blurDp 12.4 and dimFactor 0.35 give
                // "12 dp • 35%".
                Text(
                    text = "${preset.blurDp.roundToInt()} dp • ${(preset.dimFactor * 100).roundToInt()}%",
                    color = textMuted,
                    fontSize = 9.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
