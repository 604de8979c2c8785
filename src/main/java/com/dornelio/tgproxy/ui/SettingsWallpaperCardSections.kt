package com.dornelio.tgproxy.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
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
import com.dornelio.tgproxy.service.WallpaperPreset
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private val resetRed = Color(0xFFEF4444)

/** A bordered button of the wallpaper card: a label, disabled while a pick is being processed. */
@Composable
private fun WallpaperCardButton(text: String, color: Color, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
            .springPress()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** One labelled slider; drag moves the background live, release stores the value. */
@Composable
private fun WallpaperSlider(
    label: String, valueText: String, state: MutableFloatState, range: ClosedFloatingPointRange<Float>,
    accentColor: Color, haptic: HapticFeedback, write: (Float, Boolean) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, color = textWhite, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Text(valueText, color = accentColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Slider(
            value = state.floatValue,
            onValueChange = { state.floatValue = it; write(it, false) },
            onValueChangeFinished = {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                write(state.floatValue, true)
            },
            valueRange = range,
            colors = SliderDefaults.colors(thumbColor = accentColor, activeTrackColor = accentColor, inactiveTrackColor = amoledBorder),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * The Photo tab: with a photo background, its preview under the live blur and dim, replace and
 * reset buttons and the two sliders; otherwise one button that opens the picker.
 */
@Composable
internal fun PhotoModeSection(
    isPhotoBackground: Boolean,
    customBackgroundImage: WallpaperImage?,
    sliderBlur: MutableFloatState,
    sliderDim: MutableFloatState,
    isProcessing: MutableState<Boolean>,
    haptic: HapticFeedback,
    mediaPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    showResetConfirm: MutableState<Boolean>,
    accentColor: Color,
    prefs: PreferencesManager
) {
    val pick = {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        mediaPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (isPhotoBackground && customBackgroundImage != null) {
            Box(Modifier.fillMaxWidth().height(130.dp).clip(RoundedCornerShape(14.dp)).border(1.dp, amoledBorder, RoundedCornerShape(14.dp))) {
                WallpaperBlurredImage(customBackgroundImage, sliderBlur.floatValue, Modifier.fillMaxSize())
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = sliderDim.floatValue)))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                WallpaperCardButton(stringResource(R.string.settings_customization_wallpaper_replace_photo), textWhite, !isProcessing.value, Modifier.weight(1f), pick)
                WallpaperCardButton(stringResource(R.string.settings_customization_wallpaper_reset), resetRed, !isProcessing.value, Modifier.weight(1f)) {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    showResetConfirm.value = !showResetConfirm.value
                }
            }
            WallpaperSlider(stringResource(R.string.settings_customization_wallpaper_blur), "${sliderBlur.floatValue.roundToInt()} dp",
                sliderBlur, 0f..25f, accentColor, haptic, prefs::setWallpaperBlur)
            WallpaperSlider(stringResource(R.string.settings_customization_wallpaper_dim), "${(sliderDim.floatValue * 100f).roundToInt()}%",
                sliderDim, 0.1f..0.85f, accentColor, haptic, prefs::setWallpaperDim)
        } else {
            WallpaperCardButton(stringResource(R.string.settings_customization_wallpaper_choose_photo), textWhite, !isProcessing.value, Modifier.fillMaxWidth(), pick)
        }
    }
}

/** Confirms the reset: the background goes back to the default black one, with no blur or dim. */
@Composable
internal fun ResetConfirmSection(haptic: HapticFeedback, prefs: PreferencesManager, showResetConfirm: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        WallpaperCardButton(stringResource(R.string.settings_customization_wallpaper_reset), resetRed, true, Modifier.weight(1f)) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            scope.launch {
                prefs.applyPreset(WallpaperPreset.BUILTIN_PRESETS.first())
                showResetConfirm.value = false
            }
        }
        WallpaperCardButton(stringResource(R.string.settings_customization_wallpaper_cancel), textMuted, true, Modifier.weight(1f)) {
            showResetConfirm.value = false
        }
    }
}

/** Opens or closes the form that saves the current background as a preset. */
@Composable
internal fun SavePresetButton(accentColor: Color, isProcessing: MutableState<Boolean>, haptic: HapticFeedback, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(8.dp)).border(1.dp, accentColor.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .clickable(enabled = !isProcessing.value) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            }
    ) { SettingsWallpaperCardSaveLabel(accentColor) }
}

/** The frame of the preset title field. */
@Composable
internal fun SavePresetDecorationBox(newPresetTitle: MutableState<String>, innerTextField: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).border(1.dp, amoledBorder, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        if (newPresetTitle.value.isEmpty()) Text(stringResource(R.string.settings_customization_preset_save_title), color = textMuted, fontSize = 12.sp)
        innerTextField()
    }
}

/** The label of a shader preset button. */
@Composable
internal fun PresetLabel(labelRes: Int, isSelected: Boolean, textColor: Color) {
    Text(
        stringResource(labelRes),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
        color = textColor,
        fontSize = 11.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
    )
}

/** Applies a preset from the card's row, reporting through the same states as a picked file. */
internal suspend fun applyWallpaperPreset(
    prefs: PreferencesManager,
    preset: WallpaperPreset,
    haptic: HapticFeedback,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showResetConfirm: MutableState<Boolean>
) = runWallpaperJob(haptic, isProcessing, errorMessage, showResetConfirm) { runCatching { prefs.applyPreset(preset) } }
