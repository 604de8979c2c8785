/*
 * Renders a card for saving the current wallpaper settings as a named preset, working only through
 * state objects the caller creates and passes in. The header reads sliderDim and sliderBlur to
 * summarize the current values, the text field writes newPresetTitle, and both buttons end by
 * setting showSavePresetCard to false. Saving trims the title, falls back to a default per
 * wallpaper type, and calls prefs.saveCustomWallpaperPreset on the supplied coroutineScope. Only
 * once that call returns are the title cleared and the card hidden, so the order inside the
 * launched block matters.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Keeps no state of its own: every field is either fixed styling and flags or a MutableState
 * shared with the caller, so writes made here show up wherever else those states are read. Called
 * as a composable through invoke.
 */
internal class SavePresetAnimatedContent(
    private val accentColor: Color,
    private val isShader: Boolean,
    private val isVideo: Boolean,
    private val sliderDim: MutableFloatState,
    private val sliderBlur: MutableFloatState,
    private val newPresetTitle: MutableState<String>,
    private val haptic: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val prefs: PreferencesManager,
    private val showSavePresetCard: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Transparent)
                .border(1.dp, accentColor.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.settings_customization_preset_save_title), color = textWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Summary label picked by wallpaper type, with isShader checked before isVideo, so
                // the shader label wins if both flags are true. Shader shows only dim as a
                // percentage, e.g. sliderDim 0.35 gives 35%. Video and photo also show blur
                // rounded to whole dp, e.g. sliderBlur 12.6 gives 13 dp.
                Text(
                    if (isShader) "Шейдер • ${(sliderDim.floatValue * 100).roundToInt()}%"
                    else if (isVideo) "Видео • ${sliderBlur.floatValue.roundToInt()} dp • ${(sliderDim.floatValue * 100).roundToInt()}%"
                    else "Фото • ${sliderBlur.floatValue.roundToInt()} dp • ${(sliderDim.floatValue * 100).roundToInt()}%",
                    color = accentColor, fontSize = 10.sp
                )
            }
            // Bound straight to newPresetTitle, so each keystroke updates the shared state and the
            // save button always reads the latest text. singleLine keeps the title on one line.
            // The decoration is built by SavePresetDecorationBox, which is handed the same title
            // state.
            BasicTextField(
                value = newPresetTitle.value,
                onValueChange = { newPresetTitle.value = it },
                textStyle = TextStyle(color = textWhite, fontSize = 12.sp, fontFamily = FontFamily.Default),
                singleLine = true,
                cursorBrush = SolidColor(accentColor),
                decorationBox = { innerTextField -> SavePresetDecorationBox(newPresetTitle, innerTextField) }
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Save button; weight(1f) on both buttons splits the row evenly between them.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Transparent)
                        .border(1.dp, accentColor, RoundedCornerShape(8.dp))
                        .springPress()
                        .clickable {
                            // Haptic feedback fires at tap time, before the save coroutine is
                            // started.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // An empty title falls back to a default name for the wallpaper type
                            val titleToSave = newPresetTitle.value.trim().ifEmpty {
                                if (isShader) "Шейдер пресет"
                                else if (isVideo) "Видео пресет"
                                else "Фото пресет"
                            }
                            // Reset happens after saveCustomWallpaperPreset returns, so the card
                            // stays open while it runs. If the call throws, the two lines after it
                            // are skipped and the card keeps the typed title.
                            coroutineScope.launch {
                                prefs.saveCustomWallpaperPreset(titleToSave)
                                newPresetTitle.value = ""
                                showSavePresetCard.value = false
                            }
                        }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(stringResource(R.string.settings_customization_preset_save_btn), color = accentColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Transparent)
                        .border(1.dp, amoledBorder, RoundedCornerShape(8.dp))
                        .springPress()
                        .clickable {
                            // Cancel only hides the card and leaves newPresetTitle as it is, so
                            // any typed text is still there when the card is shown again.
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            showSavePresetCard.value = false
                        }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(stringResource(R.string.settings_customization_wallpaper_cancel), color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.Normal)
                }
            }
        }
    }
}
