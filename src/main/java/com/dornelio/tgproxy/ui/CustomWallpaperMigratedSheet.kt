/*
 * Builds a bottom sheet that presents a saved wallpaper preset and offers three ways to continue.
 * CustomWallpaperMigratedSheet lays out a header, a preview card, a settings-path hint and three
 * action rows. The preview card pairs MigratedWallpaperThumbnail with a title and a media/blur/dim
 * summary taken from the preset. Each action row is a MigratedSheetActionButton whose click plays
 * a haptic tap and then calls one of the three callbacks. Dismissing the sheet without tapping a
 * button calls the same callback as the keep-black button.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.WallpaperPreset
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.amoledBackground
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.fadingEdges
import com.dornelio.tgproxy.ui.theme.lightSweep
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlin.math.roundToInt

/**
 * Stateless sheet driven entirely by the preset and the callbacks. The caller decides what
 * restoring, opening settings or keeping black actually do, and whether the sheet stays visible
 * afterwards.
 */
@Composable
fun CustomWallpaperMigratedSheet(
    preset: WallpaperPreset,
    onRestoreMyBackground: () -> Unit,
    onOpenWallpaperSettings: () -> Unit,
    onKeepBlackAndDismiss: () -> Unit
) {
    // The context is read here during composition because the click lambdas run outside
    // composition, where LocalContext cannot be read. The haptic calls need it.
    val context = LocalContext.current
    val accentColor = LocalProtocolColors.current.primary
    // Only the exact string "video" counts as video. Any other type value, including an unexpected
    // one, gets the photo label here and the image path in the thumbnail.
    val isVideo = preset.type == "video"
    val mediaLabel = stringResource(if (isVideo) R.string.wallpaper_migrated_media_video else R.string.wallpaper_migrated_media_photo)
    // Blur is rounded to whole dp, and the dim factor is scaled to a percentage. For example,
    // blurDp 12.4 and dimFactor 0.4 give the arguments 12 and 40.
    val metaText = stringResource(
        R.string.wallpaper_migrated_preset_meta,
        mediaLabel,
        preset.blurDp.roundToInt(),
        (preset.dimFactor * 100f).roundToInt()
    )
    // A title that is empty or only whitespace falls back to the default preset name.
    // stringResource may be called inside the lambda because ifBlank is inline, so the call still
    // runs in composition.
    val presetTitle = preset.title.ifBlank { stringResource(R.string.wallpaper_migrated_preset_name) }

    // The height cap uses integer arithmetic, so it truncates. A screen of 731 dp gives 731 * 60 /
    // 100 = 438 dp. Both the scrim and the container are translucent versions of the AMOLED
    // background.
    DornelioModalBottomSheet(
        onDismissRequest = onKeepBlackAndDismiss,
        scrimColor = amoledBackground.copy(alpha = 0.60f),
        containerColor = amoledBackground.copy(alpha = 0.92f),
        maxHeight = (androidx.compose.ui.platform.LocalConfiguration.current.screenHeightDp * 60 / 100).dp,
        maxTabletWidth = 480.dp
    ) {
        // fadingEdges sits outside verticalScroll, so the fade follows the viewport edges rather
        // than scrolling with the content. The padding comes after the scroll, so it scrolls with
        // the content. This column scrolls, since the sheet is capped at 60% of the screen height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fadingEdges(top = 14.dp, bottom = 20.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Circular outlined badge. The 10 dp padding around the 20 dp icon makes the ring 40
            // dp across.
            Surface(
                color = Color.Transparent,
                shape = CircleShape,
                border = BorderStroke(1.dp, accentColor.copy(alpha = 0.45f))
            ) {
                DornelioIcon(R.drawable.ic_wallpaper, Modifier.padding(10.dp).size(20.dp), tint = accentColor)
            }

            // Title and explanation are grouped with their own tighter 6 dp spacing instead of the
            // column's 14 dp.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = stringResource(R.string.wallpaper_migrated_title),
                    color = textWhite,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp
                )
                Text(
                    text = stringResource(R.string.wallpaper_migrated_message),
                    color = textMuted,
                    fontSize = 13.5.sp,
                    lineHeight = 19.sp
                )
            }

            // Preview card. Clipping comes before the border and padding, so the outline and
            // content both follow the 16 dp rounded corners.
            val previewShape = RoundedCornerShape(16.dp)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(previewShape)
                    .background(Color.Transparent)
                    .border(1.dp, accentColor.copy(alpha = 0.4f), previewShape)
                    .padding(12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Fixed 64 by 84 dp portrait frame, so the thumbnail's size does not depend on
                    // the media's aspect ratio.
                    MigratedWallpaperThumbnail(
                        preset = preset,
                        accentColor = accentColor,
                        modifier = Modifier.size(width = 64.dp, height = 84.dp)
                    )
                    // weight(1f) gives the text column only the width left after the thumbnail and
                    // spacing. A long title is then ellipsized on its single line instead of
                    // squeezing the thumbnail.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.wallpaper_migrated_preview_badge),
                            color = accentColor,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.5.sp
                        )
                        Text(
                            text = presetTitle,
                            color = textWhite,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = metaText,
                            color = textMuted,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
            }

            // Hint box showing where the wallpaper setting lives. It uses the neutral border
            // colour so it reads as secondary to the accented preview card.
            val pathShape = RoundedCornerShape(14.dp)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(pathShape)
                    .background(Color.Transparent)
                    .border(1.dp, amoledBorder, pathShape)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    DornelioIcon(R.drawable.ic_settings, Modifier.size(14.dp), tint = textMuted)
                    Text(
                        text = stringResource(R.string.wallpaper_migrated_path_label),
                        color = textMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Text(
                    text = stringResource(R.string.wallpaper_migrated_path_value),
                    color = textWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp
                )
            }

            // The parent's 14 dp spacing applies on both sides of this spacer. The gap between the
            // hint box and the buttons is therefore 14 + 2 + 14 = 30 dp.
            Spacer(modifier = Modifier.height(2.dp))

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Primary action: it is the only button with an accent border, an accent tint and
                // the animated light sweep.
                MigratedSheetActionButton(
                    text = stringResource(R.string.wallpaper_migrated_action_restore),
                    iconRes = R.drawable.ic_check_circle,
                    borderColor = accentColor,
                    contentColor = textWhite,
                    iconTint = accentColor,
                    containerTint = accentColor.copy(alpha = 0.08f),
                    onClick = {
                        HapticHelper.performTapClick(context)
                        onRestoreMyBackground()
                    },
                    enableLightSweep = true,
                    sweepColor = accentColor
                )

                // sweepColor is passed for signature completeness. With enableLightSweep false,
                // the button never reads it.
                MigratedSheetActionButton(
                    text = stringResource(R.string.wallpaper_migrated_action_choose),
                    iconRes = R.drawable.ic_wallpaper,
                    borderColor = amoledBorder,
                    contentColor = textWhite,
                    iconTint = textWhite,
                    containerTint = Color.Transparent,
                    onClick = {
                        HapticHelper.performTapClick(context)
                        onOpenWallpaperSettings()
                    },
                    enableLightSweep = false,
                    sweepColor = accentColor
                )

                // No icon, and muted colours, to mark it as the lowest-emphasis choice. It shares
                // its callback with the sheet's onDismissRequest.
                MigratedSheetActionButton(
                    text = stringResource(R.string.wallpaper_migrated_action_keep_black),
                    iconRes = null,
                    borderColor = amoledBorder.copy(alpha = 0.65f),
                    contentColor = textMuted,
                    iconTint = textMuted,
                    containerTint = Color.Transparent,
                    onClick = {
                        HapticHelper.performTapClick(context)
                        onKeepBlackAndDismiss()
                    },
                    enableLightSweep = false,
                    sweepColor = accentColor
                )
            }
        }
    }
}

/**
 * Shows the preset's media inside a rounded frame. The still image comes from the preview file
 * when present and otherwise from the main file. createdAt is passed as the revision, so a preset
 * with a new creation time is treated as a different image even if the path repeats.
 */
@Composable
private fun MigratedWallpaperThumbnail(
    preset: WallpaperPreset,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    val thumbShape = RoundedCornerShape(10.dp)
    val previewImage = rememberWallpaperImage(
        path = preset.previewFilePath ?: preset.filePath,
        revision = preset.createdAt
    )

    Box(
        modifier = modifier
            .clip(thumbShape)
            .background(amoledBackground)
            .border(1.dp, amoledBorder, thumbShape),
        contentAlignment = Alignment.Center
    ) {
        // Branch order matters. Video presets always take the video branch, even when a still
        // image exists, and the still is handed to the video preview. Photos show the still when
        // one is available. The icon placeholder appears only when rememberWallpaperImage yields
        // null.
        when {
            preset.type == "video" -> {
                PresetVideoPreview(
                    videoPath = preset.filePath,
                    assetPath = preset.assetPath,
                    previewImage = previewImage,
                    modifier = Modifier.fillMaxSize()
                )
            }
            previewImage != null -> {
                // Crop scaling fills the 64 by 84 frame completely, trimming whichever side
                // overflows instead of letterboxing.
                Image(
                    bitmap = previewImage.bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            else -> {
                DornelioIcon(R.drawable.ic_wallpaper, Modifier.size(26.dp), tint = accentColor)
            }
        }
    }
}

/**
 * A full-width rounded action row with an optional leading icon. Modifier order is deliberate: the
 * clip precedes the background, so the tint follows the corners. springPress comes before the
 * padding, so the whole row, including its padding, responds to touch. heightIn keeps the row at
 * least 48 dp tall even with short text.
 */
@Composable
private fun MigratedSheetActionButton(
    text: String,
    iconRes: Int?,
    borderColor: Color,
    contentColor: Color,
    iconTint: Color,
    containerTint: Color,
    enableLightSweep: Boolean,
    sweepColor: Color,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(containerTint)
            .border(1.dp, borderColor, shape)
            .then(
                if (enableLightSweep) {
                    // The sweep receives the same shape as the clip and border, so its highlight
                    // traces the rounded outline. It is drawn 1.2 dp wide, slightly over the 1 dp
                    // border.
                    Modifier.lightSweep(
                        active = true,
                        shape = shape,
                        borderWidth = 1.2.dp,
                        accentColor = sweepColor
                    )
                } else {
                    // The empty Modifier leaves the chain unchanged when the sweep is off.
                    Modifier
                }
            )
            .springPress(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null iconRes gives a text-only row. Because the row centres its content horizontally,
        // the label stays centred whether or not the icon is present.
        if (iconRes != null) {
            DornelioIcon(iconRes, Modifier.padding(end = 8.dp).size(18.dp), tint = iconTint)
        }
        // Single line with an ellipsis, so a long translated label cannot push the row taller than
        // its padding allows.
        Text(
            text = text,
            color = contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
