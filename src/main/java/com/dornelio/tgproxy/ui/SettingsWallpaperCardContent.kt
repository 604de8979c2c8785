/*
 * Renders the wallpaper section of a settings card and lets the user pick, adjust or reset a video
 * wallpaper. It has two branches. When a video wallpaper with a loaded image is active, it shows a
 * preview with a blur and dim overlay and a metrics badge, then replace and reset buttons, blur
 * and dim sliders, and a power-save switch. In every other case it shows a single button that
 * opens the media picker. All state lives with the caller: this code reads the passed holders,
 * writes the slider values and the reset-confirm flag back into them, and sends changes to
 * PreferencesManager. isProcessing disables the three tappable buttons, but not the sliders or the
 * switch.
 */
package com.dornelio.tgproxy.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.service.WallpaperProcessor
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.ui.theme.springPress
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Every parameter is caller-owned. sliderBlur, sliderDim and showResetConfirm are written here,
 * while videoMetadata, videoPowerSave and isProcessing are only read. Reading their values during
 * composition makes the affected parts recompose whenever the caller changes them.
 */
@Composable
internal fun AnimatedVisibilityScope.SettingsWallpaperCardContent(
    isVideo: Boolean,
    wallpaperImage: WallpaperImage?,
    sliderBlur: MutableFloatState,
    sliderDim: MutableFloatState,
    videoMetadata: State<WallpaperProcessor.VideoMetadata?>,
    isProcessing: MutableState<Boolean>,
    haptic: HapticFeedback,
    mediaPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    showResetConfirm: MutableState<Boolean>,
    accentColor: Color,
    prefs: PreferencesManager,
    videoPowerSave: State<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Both conditions must hold. If isVideo is true but wallpaperImage is still null, the else
        // branch runs and the user sees the picker button instead of controls with nothing to
        // preview.
        if (isVideo && wallpaperImage != null) {
            // Video background active: show preview + metrics
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(130.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, amoledBorder, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // The current blur value is passed straight in, so dragging the blur slider
                // updates the preview on each recomposition, without waiting for preferences to be
                // written.
                WallpaperBlurredImage(
                    wallpaperImage,
                    sliderBlur.floatValue,
                    Modifier.fillMaxSize()
                )
                // This overlay is declared after the image, so it draws on top of it. Its black
                // alpha equals the dim value: a dim of 0.4 darkens the preview by 40 percent,
                // matching what the dim slider's label shows.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = sliderDim.floatValue))
                )

                // Compact HUD badge directly inside the preview frame bottom-right corner
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.65f))
                        .border(1.dp, amoledBorder, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The metadata can be null, for example before the video has been read. The
                    // badge then falls back to the fixed label below and recomposes once the
                    // caller's state holds a value.
                    val meta = videoMetadata.value
                    if (meta != null) {
                        // Dividing by 1048576 (1024 × 1024) converts bytes to mebibytes. For
                        // example, 5,242,880 bytes gives "5.0". Locale.US keeps the decimal
                        // separator a dot whatever the device language is.
                        val sizeMb = String.format(Locale.US, "%.1f", meta.fileSizeBytes / 1048576f)
                        // The format arguments go in this order: width, height, duration in
                        // seconds, then the preformatted size string. The placeholders in the
                        // string resource must match this order and these types.
                        Text(
                            text = stringResource(
                                R.string.settings_customization_wallpaper_video_metrics,
                                meta.width,
                                meta.height,
                                meta.durationSec,
                                sizeMb
                            ),
                            color = textWhite,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        )
                    } else {
                        // This label is shown whenever metadata is null.
                        Text(
                            text = "MP4 · 60 FPS",
                            color = textWhite,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            // This row splits its width evenly between the replace and reset buttons, with an 8 dp
            // gap between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The modifier order matters. Clipping comes before the background and border so
                // both follow the rounded shape, and padding comes after clickable so the whole
                // padded area responds to taps. The button is disabled while isProcessing is true,
                // so a second pick cannot start during processing.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Transparent)
                        .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                        .springPress()
                        .clickable(enabled = !isProcessing.value) {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            // This opens the system photo picker with both images and videos
                            // allowed. The chosen Uri, or null if the user cancels, is delivered
                            // to the launcher's callback, which the caller registered.
                            mediaPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                        }
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    DornelioIcon(R.drawable.ic_refresh, Modifier.size(14.dp), null, textWhite)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.settings_customization_wallpaper_replace_video),
                        color = textWhite,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Transparent)
                        .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                        .springPress()
                        .clickable(enabled = !isProcessing.value) {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            // This flips the flag instead of setting it to true, so tapping reset
                            // a second time hides the confirmation again.
                            showResetConfirm.value = !showResetConfirm.value
                        }
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon uses the same red as the label below it, so the reset button reads
                    // as a destructive action.
                    DornelioIcon(R.drawable.ic_trash, Modifier.size(14.dp), null, Color(0xFFEF4444))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.settings_customization_wallpaper_reset),
                        color = Color(0xFFEF4444),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Standard blur/dim adjustments
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.settings_customization_wallpaper_blur),
                            color = textWhite,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // With a range of 0 to 25 and 24 steps, the slider snaps to 26 positions
                        // one unit apart, so the value is already a whole number. roundToInt only
                        // removes the decimal part for display.
                        Text(
                            text = "${sliderBlur.floatValue.roundToInt()} dp",
                            color = accentColor,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Each drag event first updates the local state, so the thumb, the label and
                    // the preview move together. It then passes the value to prefs with false.
                    // When the drag ends, the haptic fires once and the final value is passed
                    // again with true. Changing this order would leave the last value sent with
                    // false as the final one.
                    Slider(
                        value = sliderBlur.floatValue,
                        onValueChange = {
                            sliderBlur.floatValue = it
                            prefs.setWallpaperBlur(it, false)
                        },
                        onValueChangeFinished = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            prefs.setWallpaperBlur(sliderBlur.floatValue, true)
                        },
                        valueRange = 0f..25f,
                        steps = 24,
                        colors = SliderDefaults.colors(
                            thumbColor = accentColor,
                            activeTrackColor = accentColor,
                            inactiveTrackColor = amoledBorder
                        ),
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.settings_customization_wallpaper_dim),
                            color = textWhite,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // The dim value is shown as a percentage. The range 0.1 to 0.85 reads as
                        // 10% to 85%, and a raw value of 0.473 is displayed as 47%.
                        Text(
                            text = "${(sliderDim.floatValue * 100f).roundToInt()}%",
                            color = accentColor,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Unlike blur, this slider has no steps, so the value moves continuously. The
                    // lower bound of 0.1 means the overlay is never fully transparent, and the
                    // upper bound of 0.85 keeps the preview from going fully black. Otherwise it
                    // follows the same pattern as blur: live updates with false, and the value on
                    // release with true.
                    Slider(
                        value = sliderDim.floatValue,
                        onValueChange = {
                            sliderDim.floatValue = it
                            prefs.setWallpaperDim(it, false)
                        },
                        onValueChangeFinished = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            prefs.setWallpaperDim(sliderDim.floatValue, true)
                        },
                        valueRange = 0.1f..0.85f,
                        colors = SliderDefaults.colors(
                            thumbColor = accentColor,
                            activeTrackColor = accentColor,
                            inactiveTrackColor = amoledBorder
                        ),
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Video power-save toggle
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Transparent)
                        .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f, fill = false) lets the text column take at most the space left
                    // over. Long text wraps instead of pushing the switch off the row, and short
                    // text does not stretch.
                    Column(modifier = Modifier.weight(1f, fill = false)) {
                        Text(
                            text = stringResource(R.string.settings_customization_wallpaper_video_power_save),
                            color = textWhite,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = stringResource(R.string.settings_customization_wallpaper_video_power_save_desc),
                            color = textMuted,
                            fontSize = 11.sp,
                            lineHeight = 14.sp
                        )
                    }
                    // The switch shows videoPowerSave and does not change that state itself. The
                    // toggle only visibly changes once the caller's state reflects the new
                    // preference value.
                    InertialSpringSwitch(
                        videoPowerSave.value,
                        { isChecked ->
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            // This only writes the new value to prefs. Unlike the sliders, there
                            // is no separate drag phase, so a single call carries the choice.
                            prefs.setWallpaperVideoPowerSave(isChecked)
                        }
                    )
                }
            }
        } else {
            // Empty state / placeholder selector button
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Transparent)
                    .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                    .springPress()
                    .clickable(enabled = !isProcessing.value) {
                        // The haptic fires before the picker launches, so the feedback comes at
                        // the moment of the tap and not after the picker appears.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        // This uses the same picker request as the replace button, so the first
                        // pick and a replacement go through the same launcher callback.
                        mediaPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    }
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Unlike the replace and reset buttons, this icon uses the accent color, which
                // sets the empty-state button apart as the main action.
                DornelioIcon(R.drawable.ic_video, Modifier.size(18.dp), null, accentColor)
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.settings_customization_wallpaper_choose_video),
                    color = textWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
