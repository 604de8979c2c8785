/*
 * Draws an editor for a custom accent colour with three inputs: colour swatches, a hue slider and
 * a hex text field. Each input stores a "#"-prefixed hex string through
 * prefs.setThemeCustomColorHex. The current value is read back from customHex, which decides which
 * swatch is highlighted, where the slider starts and what the text field shows. The slider and
 * text field states are keyed on that stored string, so they are rebuilt from it whenever it
 * changes. activeColor tints the slider thumb, the degree label, the cursor and the preview dot.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.ColorEngine
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.mtprotoAccent
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Custom accent editor shown inside the accent card's AnimatedVisibility:
 * quick colour swatches, a hue slider and a hex input field.
 */
internal class SettingsThemeAccentCardAnimatedContent(
    private val customHex: State<String>, private val haptic: HapticFeedback, private val prefs: PreferencesManager, private val activeColor: Color, private val focusManager: FocusManager
) {
    /**
     * Lays out the three inputs in a column. It reads customHex on every composition, so a change
     * to that State recomposes the swatch highlight and re-keys the remembered states below.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
          verticalArrangement = Arrangement.spacedBy(12.dp),
          horizontalAlignment = Alignment.Start
        ) {
            Text(text = stringResource(id = R.string.settings_theme_custom_palette_quick), color = textWhite, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
            // The swatch list is remembered, so it is built once while this content stays in the
            // composition.
            val quickColors: List<String> = remember { listOf("#00F5D4", "#00BBF9", "#2979FF", "#9D4EDD", "#FF007F", "#FF2A6D", "#FF6B2B", "#00E676") }
            Row(
              modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState(0)),
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.Top
            ) {
                quickColors.forEach { hex ->
                    val colour: Color = ColorEngine.parseHexColor(hex) ?: Color.Cyan
                    // The match ignores case but includes the "#" prefix, so a stored "#00bbf9"
                    // highlights "#00BBF9". A stored value without "#" or with eight digits
                    // highlights no swatch.
                    val isSelected: Boolean = storedCustomHex(customHex).equals(other = hex, ignoreCase = true)
                    // A selected swatch gets a 0.35-alpha fill and a 2dp ring in its own colour.
                    // Any other swatch gets 0.15 alpha and a 1dp amoledBorder ring.
                    Box(
                      modifier = Modifier.size(34.dp).clip(shape = CircleShape).background(color = colour.copy(alpha = if (isSelected) 0.35F else 0.15F)).border(width = if (isSelected) 2.dp else 1.dp, color = if (isSelected) colour else amoledBorder, shape = CircleShape).springPress({
                          haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                          // Stores the swatch's literal string, so it later compares equal to that
                          // swatch in the selection check.
                          prefs.setThemeCustomColorHex(hex)
                      }),
                      contentAlignment = Alignment.Center
                    ) {
                        Box(
                          modifier = Modifier.size(14.dp).clip(shape = CircleShape).background(color = colour))
                    }
                }
            }
            // The key is the stored hex, so any new stored value (from a swatch, the text field or
            // the slider itself) resets the thumb to hueOf that value. Between changes, the
            // position survives recreation through rememberSaveable.
            val sliderHue: MutableFloatState = rememberSaveable(storedCustomHex(customHex)) { mutableFloatStateOf(hueOf(storedCustomHex(customHex))) }
            Column(
              verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(
                  modifier = Modifier.fillMaxWidth(),
                  horizontalArrangement = Arrangement.SpaceBetween,
                  verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = stringResource(id = R.string.settings_theme_custom_hue_slider), color = textWhite, fontSize = 11.5.sp)
                    // The hue is truncated for display, so 211.7 shows as "211°".
                    Text(text = "${sliderHue.floatValue.toInt()}°", color = activeColor, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
                // The gradient runs from red back to red to match the 0–360 slider range. The bar
                // is drawn above the slider because the slider's own tracks are transparent.
                val hueGradient: Brush = remember { Brush.horizontalGradient(listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)) }
                Box(
                  modifier = Modifier.fillMaxWidth().height(10.dp).clip(shape = RoundedCornerShape(5.dp)).background(brush = hueGradient))
                val sliderColors: SliderColors = SliderDefaults.colors(thumbColor = activeColor, activeTrackColor = Color.Transparent, inactiveTrackColor = Color.Transparent)
                // Each drag step converts the hue to a colour with fixed saturation 0.9 and
                // lightness 0.52. Each channel is scaled by 255 and truncated, not rounded; for
                // example 0.999 becomes 254, written as FE. The six-digit result is stored on
                // every step, not only when the drag ends.
                Slider(
                  value = sliderHue.floatValue,
                  onValueChange = {
                      sliderHue.floatValue = it
                      val rgb: Color = ColorEngine.hslToColor(it, 0.9F, 0.52F)
                      val hex = String.format("#%02X%02X%02X", (rgb.red * 255.0F).toInt(), (rgb.green * 255.0F).toInt(), (rgb.blue * 255.0F).toInt())
                      prefs.setThemeCustomColorHex(hex)
                  },
                  modifier = Modifier.fillMaxWidth(),
                  valueRange = 0.0F..360.0F,
                  onValueChangeFinished = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) },
                  colors = sliderColors)
            }
            // Holds the field text without its "#". Because the state is keyed on the stored hex,
            // any new stored value replaces whatever the user had typed.
            val inputHexText: MutableState<String> = remember(storedCustomHex(customHex)) { mutableStateOf(value = storedCustomHex(customHex).removePrefix("#")) }
            // The error flag is reset alongside the text whenever the stored hex changes.
            val isInputError: MutableState<Boolean> = remember(storedCustomHex(customHex)) { mutableStateOf(value = false) }
            // The border switches to the error colour only while isInputError is true.
            Row(
              modifier = Modifier.fillMaxWidth().clip(shape = RoundedCornerShape(12.dp)).background(color = Color.Transparent).border(width = 1.dp, color = if (isInputError.value) Color(4294921549L) else amoledBorder, shape = RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(text = "#", color = textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                BasicTextField(value = inputHexText.value,
                  onValueChange = { raw ->
                      val clean: String = raw.filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }.take(8)
                      inputHexText.value = clean
                      val color = ColorEngine.parseHexColor(clean)
                      if (color != null && (clean.length == 6 || clean.length == 8)) {
                          isInputError.value = false
                          prefs.setThemeCustomColorHex("#$clean")
                      } else if (clean.length >= 6) {
                          isInputError.value = true
                      } else {
                          isInputError.value = false
                      }
                  },
                  modifier = Modifier.weight(1.0F),
                  singleLine = true,
                  textStyle = TextStyle(color = textWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace),
                  keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                  keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                  cursorBrush = SolidColor(activeColor))
                // The preview dot shows activeColor, not the text being typed.
                Box(
                  modifier = Modifier.size(20.dp).clip(shape = CircleShape).background(activeColor).border(width = 1.dp, color = amoledBorder, shape = CircleShape))
            }
        }
    }

    /**
     * Reading customHex.value here, during composition, subscribes the caller to changes in that
     * State.
     */
    private fun storedCustomHex(customHex: State<String>): String {
        return customHex.value
    }

    /**
     * Uses mtprotoAccent when the hex does not parse. Element 0 of the rgbToHsl result is taken as
     * the hue and becomes the slider's starting value.
     */
    private fun hueOf(hex: String): Float {
        val parsed: Color = ColorEngine.parseHexColor(hex) ?: mtprotoAccent
        return ColorEngine.rgbToHsl(parsed.red, parsed.green, parsed.blue)[0]
    }
}
