/*
 * Draws the manual-entry part of a Cloudflare token sheet: a header row with a caption and
 * Clear/Paste actions, above one outlined text field for the token. All state lives in
 * MutableState holders supplied by the caller, so this class only reads and writes them and the
 * caller sees every change. Typing, Clear and Paste all touch the token and the verification
 * error. Clear also empties the discovered accounts and selection, and Paste hands those same
 * holders to handlePaste. The keyboard's Done action passes every holder, the scope, prefs and
 * both callbacks to submitToken.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.service.cloudflare.CloudflareAccount
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable function type, so an instance can be passed wherever composable
 * content is expected and invoked like a lambda. The fields are MutableState holders rather than
 * plain values, so writes made here recompose every reader, including the caller's UI.
 */
private class CloudflareManualTokenSheetContent(
    private val tokenInput: MutableState<String>,
    private val haptic: HapticFeedback,
    private val verificationError: MutableState<String?>,
    private val discoveredAccounts: MutableState<List<CloudflareAccount>>,
    private val selectedAccountId: MutableState<String?>,
    private val context: Context,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val isVerifying: MutableState<Boolean>,
    private val prefs: PreferencesManager,
    private val onTokenSaved: (accountId: String, zoneId: String, login: String, token: String) -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    /**
     * Reading tokenInput.value here makes each keystroke recompose this content and re-check
     * whether Clear is shown. The text field below resets verificationError on every edit, so an
     * old error vanishes as soon as the token changes. Its Done key is the only way to submit from
     * this content, and maxLines = 3 lets a long token wrap instead of scrolling on one line.
     */
    @Composable
    override fun invoke() {
        // flat sheet content: header row + token input
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // header — eyebrow + paste/clear actions
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This caption is the left child of the SpaceBetween row, which pushes the action
                // group to the right edge.
                Text(
                    text                = "КЛЮЧ ДОСТУПА",
                    color               = CfOrange,
                    fontSize            = 11.sp,
                    fontWeight          = FontWeight.Bold,
                    letterSpacing       = 1.sp,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment     = Alignment.CenterVertically,
                ) {
                    // isNotBlank also hides Clear for whitespace-only input: a field holding three
                    // spaces shows only Paste, though it is not empty.
                    if (tokenInput.value.isNotBlank()) {
                        // clip comes before clickable so the press ripple stays inside the rounded
                        // shape, and padding comes after it so the padded area is part of the
                        // touch target.
                        Text(
                            text     = "Очистить",
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable {
                                    // Clear resets more than the text: the error, the discovered
                                    // accounts and the selected account are reset too, so results
                                    // tied to the old token cannot carry over to the next one.
                                    tokenInput.value = ""
                                    verificationError.value = null
                                    discoveredAccounts.value = emptyList()
                                    selectedAccountId.value  = null
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                }
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color    = textMuted,
                            fontSize = 11.sp,
                        )
                    }
                    // Paste is always shown, even when the field already holds text.
                    Text(
                        text       = "Вставить",
                        modifier   = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable {
                                // This call receives the same four holders that Clear resets, plus
                                // haptic and context; what it writes to them is decided inside
                                // handlePaste.
                                handlePaste(
                                    haptic, context,
                                    tokenInput, verificationError,
                                    discoveredAccounts, selectedAccountId,
                                )
                            }
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color      = CfOrange,
                        fontSize   = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // input field — thin outline (amoledBorder), orange border and
            // cursor on focus, transparent background, monospace white text
            OutlinedTextField(
                value         = tokenInput.value,
                onValueChange = { tokenInput.value = it; verificationError.value = null },
                modifier      = Modifier.fillMaxWidth(),
                placeholder   = { Text("Cloudflare API Token") },
                textStyle     = LocalTextStyle.current.copy(
                    color      = textWhite,
                    fontSize   = 12.5.sp,
                    fontFamily = FontFamily.Monospace,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        submitToken(
                            haptic, keyboard, scope,
                            tokenInput, verificationError,
                            isVerifying, prefs, context,
                            onTokenSaved, onDismiss,
                            selectedAccountId, discoveredAccounts,
                        )
                    },
                ),
                maxLines = 3,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor   = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    cursorColor             = CfOrange,
                    focusedBorderColor      = CfOrange,
                    unfocusedBorderColor    = amoledBorder,
                ),
            )
        }
    }

}
