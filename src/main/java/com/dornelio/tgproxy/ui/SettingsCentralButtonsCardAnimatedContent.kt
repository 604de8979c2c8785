/*
 * Builds a settings card where the user gives an SVG path for the central button of the selected
 * protocol, either by pasting it or by having an AI produce it from a prompt. The top row copies a
 * prompt for selectedProtocol to the clipboard, passes the same prompt to onOpenAiChat, or opens
 * the "buttons_guide" info. The text field below edits codeInput, and Apply runs that text through
 * SvgPathDataParser.extractPathData before saving the result and a "custom" icon choice for that
 * protocol in PreferencesManager. Validity arrives as the isInputValid flag rather than being
 * computed here, while codeInput, isPromptCopied and selectedProtocol are MutableState shared with
 * the caller.
 */
package com.dornelio.tgproxy.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import com.dornelio.tgproxy.ui.icon.CentralButtonPresets
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.icon.SvgPathDataParser
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * isInputValid and effectiveAccent are fixed for each instance, so the caller must build a new
 * instance with a recomputed flag whenever codeInput changes, or the border colors and Apply
 * button will not follow edits. Only the MutableState parameters update the card on their own.
 */
class SettingsCentralButtonsCardAnimatedContent(
    private val effectiveAccent: Color,
    private val isInputValid: Boolean,
    private val codeInput: MutableState<String>,
    private val isPromptCopied: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val haptic: HapticFeedback,
    private val selectedProtocol: MutableState<String>,
    private val onOpenAiChat: ((String) -> Unit)?,
    private val onInfoClick: (String) -> Unit,
    private val prefs: PreferencesManager
) {
    /**
     * Declared as an AnimatedVisibilityScope extension, so it can only be called inside such a
     * scope, for example the content lambda of an AnimatedVisibility. None of the receiver's
     * members are referenced in the body.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The same 14dp shape is used for clip and border, so the translucent black background and
        // the 40% accent outline share the same rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.Black.copy(alpha = 0.25f))
                .border(1.dp, effectiveAccent.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                stringResource(R.string.settings_customization_buttons_custom_title),
                color = textWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )

            Text(
                stringResource(R.string.settings_customization_buttons_custom_desc),
                color = textMuted, fontSize = 11.5.sp, lineHeight = 16.sp
            )

            // The row holds three centered actions: copy prompt, open AI chat and open guide. The
            // two square buttons are fixed at 38dp, while the middle one is as wide as its icon
            // and label plus 14dp of padding on each side.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The border and icon switch to the accent once isPromptCopied is true. Nothing in
                // this card sets it back to false.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(Color.Transparent)
                        .border(
                            1.dp,
                            if (isPromptCopied.value) effectiveAccent else amoledBorder,
                            RoundedCornerShape(9.dp)
                        )
                        .springPress({
                            // The prompt is rebuilt on each tap from the protocol selected at that
                            // moment, so switching protocol and tapping again copies a prompt for
                            // the new one.
                            val prompt = CentralButtonPresets.buildAiPromptForProtocol(selectedProtocol.value)
                            // "AI Prompt" is only the clip's label; the text placed on the
                            // clipboard is the prompt itself.
                            clipboard.setPrimaryClip(ClipData.newPlainText("AI Prompt", prompt))
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            // This is set after setPrimaryClip, so the copied look appears only if
                            // that call returned without throwing.
                            isPromptCopied.value = true
                        }),
                    contentAlignment = Alignment.Center
                ) {
                    DornelioIcon(
                        id = R.drawable.ic_copy,
                        modifier = Modifier.size(15.dp),
                        contentDescription = stringResource(R.string.settings_customization_buttons_btn_copy_prompt),
                        tint = if (isPromptCopied.value) effectiveAccent else textWhite.copy(alpha = 0.85f)
                    )
                }

                Spacer(Modifier.width(10.dp))

                Box(
                    modifier = Modifier
                        .height(38.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(effectiveAccent.copy(alpha = 0.12f))
                        .border(1.dp, effectiveAccent, RoundedCornerShape(9.dp))
                        .springPress({
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            val prompt = CentralButtonPresets.buildAiPromptForProtocol(selectedProtocol.value)
                            // The haptic fires before the prompt is built. When onOpenAiChat is
                            // null, ?.invoke skips the call, so the tap only vibrates.
                            onOpenAiChat?.invoke(prompt)
                        })
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // The icon has no content description because the Text beside it carries
                        // the label for this button.
                        DornelioIcon(
                            id = R.drawable.ic_ai_chat,
                            modifier = Modifier.size(15.dp),
                            contentDescription = null,
                            tint = effectiveAccent
                        )
                        Text(
                            stringResource(R.string.settings_customization_buttons_btn_ai_generate),
                            color = effectiveAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(Modifier.width(10.dp))

                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(Color.Transparent)
                        .border(1.dp, amoledBorder, RoundedCornerShape(9.dp))
                        .springPress({
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            // A fixed key is passed, and what "buttons_guide" opens is decided by
                            // the onInfoClick callback.
                            onInfoClick("buttons_guide")
                        }),
                    contentAlignment = Alignment.Center
                ) {
                    DornelioIcon(
                        id = R.drawable.ic_info_circle,
                        modifier = Modifier.size(15.dp),
                        contentDescription = stringResource(R.string.settings_customization_buttons_btn_guide),
                        tint = textMuted
                    )
                }
            }

            // Every keystroke goes straight into codeInput without filtering. Extraction from
            // pasted markup happens only on Apply, and the placeholder shows that full path markup
            // is accepted as input.
            OutlinedTextField(
                value = codeInput.value,
                onValueChange = { codeInput.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp),
                textStyle = TextStyle(color = textWhite, fontSize = 11.5.sp, fontFamily = FontFamily.Monospace),
                placeholder = {
                    Text(
                        "<path d=\"...\"/>",
                        color = textMuted, fontSize = 11.5.sp, fontFamily = FontFamily.Monospace
                    )
                },
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedBorderColor = if (isInputValid) effectiveAccent else MaterialTheme.colorScheme.error,
                    unfocusedBorderColor = when {
                        // Blank input, meaning empty or whitespace only, keeps the neutral border
                        // while unfocused regardless of isInputValid. The focused border has no
                        // blank case, so an empty field with isInputValid false shows the error
                        // color only while focused.
                        codeInput.value.isBlank() -> amoledBorder
                        // Valid input shows the accent at half alpha while unfocused and at full
                        // strength while focused.
                        isInputValid              -> effectiveAccent.copy(alpha = 0.5f)
                        else                     -> MaterialTheme.colorScheme.error
                    }
                )
            )

            // Ошибка
            AnimatedVisibility(
                visible = !isInputValid && codeInput.value.isNotBlank(),
                enter = expandVertically(animationSpec = tween(200)) + fadeIn(animationSpec = tween(200)),
                exit = shrinkVertically(animationSpec = tween(160)) + fadeOut(animationSpec = tween(160))
            ) {
            }

            // Apply takes all remaining width through weight(1f). The clear button beside it is
            // sized by its own padding and slides in and out horizontally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isInputValid) effectiveAccent.copy(alpha = 0.14f) else Color.Transparent)
                        .border(
                            1.dp,
                            if (isInputValid) effectiveAccent else amoledBorder,
                            RoundedCornerShape(8.dp)
                        )
                        .springPress({
                            // While the input is invalid a tap does nothing: there is no haptic
                            // and no write. The transparent background and muted label signal this
                            // state.
                            if (isInputValid) {
                                // The raw text is not saved as typed; only what extractPathData
                                // returns from it is stored.
                                val cleaned = SvgPathDataParser.extractPathData(codeInput.value)
                                // Both writes use selectedProtocol.value as read at tap time. The
                                // path code is stored first, and then the central button icon for
                                // that protocol is switched to "custom".
                                prefs.setCustomIconCode(selectedProtocol.value, cleaned)
                                prefs.setCentralButtonIcon(selectedProtocol.value, "custom")
                                // The long-press haptic confirms only the successful apply path.
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                        })
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.settings_customization_buttons_code_apply),
                        color = if (isInputValid) effectiveAccent else textMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Clear button, shown while the input has text
                AnimatedVisibility(
                    visible = codeInput.value.isNotBlank(),
                    enter = expandHorizontally(animationSpec = tween(180)) + fadeIn(animationSpec = tween(180)),
                    exit = shrinkHorizontally(animationSpec = tween(150)) + fadeOut(animationSpec = tween(150))
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, amoledBorder, RoundedCornerShape(8.dp))
                            .springPress({
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                // Emptying codeInput also hides this button, because it is only
                                // visible while the text is not blank. Whitespace-only input such
                                // as "  " never shows it.
                                codeInput.value = ""
                            })
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "\u2715",
                            color = textMuted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
