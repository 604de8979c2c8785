/*
 * Renders a Cloudflare sign-in panel whose content is picked from the current ServerAuthState: a
 * callback-URL entry flow while waiting for the callback, a spinner while tokens are exchanged,
 * and the error text with a retry action on error. A callback URL can come from the clipboard or
 * from a text field, and both routes pass it to CloudflareOAuthManager.processCallbackUrl and act
 * only on its Boolean result. The panel holds no state of its own; the error text, the
 * manual-entry flag and the typed URL belong to the caller as MutableState values.
 * AuthStatusMessage lets a caller that keeps plain values with setters use the panel by wrapping
 * each pair in ForwardingState, whose writes go straight to the setter.
 */
package com.dornelio.tgproxy.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.cloudflare.CloudflareOAuthManager
import com.dornelio.tgproxy.service.cloudflare.ServerAuthState
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textSecondary
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.ui.theme.springPress

/**
 * The three MutableState parameters are read during composition and written from click and edit
 * handlers. In callbackUrlError an empty string means no error: both the field's isError flag and
 * its supporting text check isNotEmpty, so any non-empty value turns the border red and shows the
 * text.
 */
@Composable
internal fun Socks5CloudflareAuthContent(
    currentAuthState: ServerAuthState,
    actualStartLogin: () -> Unit,
    haptic: HapticFeedback,
    context: Context,
    callbackUrlError: MutableState<String>,
    isManualCallbackExpanded: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    callbackUrlInput: MutableState<String>
) {
    // Each branch of the when below emits its children into this one Column, so every branch gets
    // the same 14dp padding and 10dp gap between its direct children.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Only WaitingCallback, ExchangingTokens and Error draw anything; every other state falls
        // to the empty else branch and leaves just the padded Column with no children.
        when (currentAuthState) {
            is ServerAuthState.WaitingCallback -> {
                // Status line: an 8dp orange dot followed by the waiting title, spaced 8dp apart.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(CloudflareOrange)
                    )
                    Text(
                        stringResource(R.string.socks5_cf_auth_waiting_title),
                        color = CloudflareOrangeDim,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Text(
                    stringResource(R.string.socks5_cf_auth_waiting_desc),
                    color = textMuted,
                    fontSize = 11.5.sp,
                    lineHeight = 15.sp
                )

                // Paste action: tries the clipboard first and falls back to the manual field, so
                // one tap can finish sign-in when a callback URL is already copied.
                Surface(
                    modifier = Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(10.dp)).springPress({
                        // The haptic tick comes before the clipboard is read, so it fires on every
                        // tap whatever the clipboard holds.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        // Take the callback URL from the clipboard; otherwise open manual entry
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        // Each step is null-safe, so a missing ClipboardManager, no primary clip
                        // or an item without text all end as an empty string, which fails the
                        // check below and opens manual entry.
                        val clipboardText = clipboard?.primaryClip
                            ?.getItemAt(0)
                            ?.text
                            ?.toString()
                            ?.trim()
                            .orEmpty()

                        // Only text holding "code=" is treated as a callback URL; for example
                        // "x?code=abc" is passed on, while "abc" or an empty string skips the
                        // manager call.
                        if (clipboardText.contains("code=")) {
                            // The clipboard text goes straight to the manager and is not copied
                            // into callbackUrlInput, so the typed field keeps whatever it held
                            // before.
                            val success = CloudflareOAuthManager.processCallbackUrl(clipboardText)
                            // A failed clipboard URL sets the invalid-URL error and opens the
                            // field so the user can paste or correct it by hand; on success
                            // neither value is touched here.
                            if (!success) {
                                callbackUrlError.value = context.getString(R.string.socks5_cf_auth_url_invalid)
                                isManualCallbackExpanded.value = true
                            }
                        } else {
                            // Clipboard text without "code=" opens the manual field without
                            // setting an error.
                            isManualCallbackExpanded.value = true
                        }
                    }),
                    shape = RoundedCornerShape(10.dp),
                    color = CloudflareOrange.copy(alpha = 0.12f),
                    border = BorderStroke(1.dp, CloudflareOrange.copy(alpha = 0.45f))
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            Icons.Default.ContentPaste,
                            contentDescription = null,
                            tint = CloudflareOrange,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(R.string.socks5_cf_auth_paste_url),
                            color = CloudflareOrange,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Visibility follows the shared flag; nothing in this file sets it back to false,
                // so once opened the field stays open for as long as this branch is shown.
                AnimatedVisibility(
                    visible = isManualCallbackExpanded.value,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut()
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            stringResource(R.string.socks5_cf_auth_callback_url),
                            color = textWhite,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Every edit stores the new text and clears the error, so the red border
                        // and error text go away as soon as the user types.
                        OutlinedTextField(
                            value = callbackUrlInput.value,
                            onValueChange = {
                                callbackUrlInput.value = it
                                callbackUrlError.value = ""
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = textWhite, fontSize = 13.sp),
                            singleLine = true,
                            isError = callbackUrlError.value.isNotEmpty(),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = CloudflareOrange,
                                unfocusedBorderColor = amoledBorder,
                                errorBorderColor = Color(0xFFFF6B6B)
                            ),
                            shape = RoundedCornerShape(10.dp),
                            placeholder = {
                                Text(
                                    stringResource(R.string.socks5_cf_auth_callback_hint),
                                    color = textSecondary,
                                    fontSize = 12.sp
                                )
                            },
                            supportingText = {
                                if (callbackUrlError.value.isNotEmpty()) {
                                    // The supporting slot emits text only while an error is set,
                                    // so no error text is shown otherwise.
                                    Text(
                                        callbackUrlError.value,
                                        color = Color(0xFFFF6B6B),
                                        fontSize = 10.sp
                                    )
                                }
                            }
                        )
                        // Manual submit: checks the input locally before calling the manager.
                        Button(
                            modifier = Modifier
                                .height(40.dp)
                                .fillMaxWidth(),
                            onClick = {
                                if (callbackUrlInput.value.isBlank()) {
                                    // Blank input, including input of only spaces, sets the
                                    // required-URL error and returns before processCallbackUrl is
                                    // ever called.
                                    callbackUrlError.value = context.getString(R.string.socks5_cf_auth_url_required)
                                    return@Button
                                }
                                val success = CloudflareOAuthManager.processCallbackUrl(callbackUrlInput.value.trim())
                                if (!success) {
                                    // The trimmed input was passed, for example "  x?code=1 "
                                    // arrives as "x?code=1"; on failure the typed text is kept so
                                    // it can be edited.
                                    callbackUrlError.value = context.getString(R.string.socks5_cf_auth_url_invalid)
                                } else {
                                    // On success the input and error are both cleared and the
                                    // keyboard is hidden; the expanded flag is left as it is.
                                    callbackUrlInput.value = ""
                                    callbackUrlError.value = ""
                                    keyboard?.hide()
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = CloudflareOrange.copy(alpha = 0.9f),
                                contentColor = textWhite
                            ),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            Text(stringResource(R.string.socks5_cf_auth_exchange), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }

            is ServerAuthState.ExchangingTokens -> {
                // Progress row: a small 16dp spinner next to the exchanging label, shown while the
                // ServerAuthState is ExchangingTokens.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = CloudflareOrange,
                        strokeWidth = 2.dp
                    )
                    Text(
                        stringResource(R.string.socks5_cf_auth_exchanging),
                        color = textWhite,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            is ServerAuthState.Error -> {
                // The message from the Error state is shown as it is, with no string resource or
                // formatting applied.
                Text(
                    currentAuthState.message,
                    color = Color(0xFFFCA5A5),
                    fontSize = 11.5.sp,
                    lineHeight = 15.sp
                )
                // Retry calls actualStartLogin through springPress; no callback input, error or
                // expanded flag is reset here.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .springPress({ actualStartLogin() }),
                    shape = RoundedCornerShape(10.dp),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, amoledBorder)
                ) {
                    Text(
                        stringResource(R.string.socks5_tab_cloudflare_retry),
                        color = textWhite,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.wrapContentSize().padding(horizontal = 14.dp, vertical = 10.dp)
                    )
                }
            }

            else -> {}
        }
    }
}

/**
 * The sign-in status panel of [Socks5CloudflareAuthDialog]: the dialog keeps each value with its
 * setter, and [Socks5CloudflareAuthContent] reads and writes them through [ForwardingState]. An
 * empty callback error is the dialog's null.
 */
@Composable
internal fun AuthStatusMessage(
    state: ServerAuthState,
    onRetry: () -> Unit,
    haptic: HapticFeedback,
    context: Context,
    callbackUrlError: String?,
    onCallbackUrlErrorChange: (String?) -> Unit,
    isManualCallbackExpanded: Boolean,
    onManualCallbackExpandedChange: (Boolean) -> Unit,
    keyboard: SoftwareKeyboardController?,
    callbackUrlInput: String,
    onCallbackUrlInputChange: (String) -> Unit
) {
    // The error mapping turns null into "" when reading and "" back into null when writing, so
    // clearing the field error while typing reaches the caller as onCallbackUrlErrorChange(null),
    // and a message such as the invalid-URL text is passed through unchanged.
    Socks5CloudflareAuthContent(
        currentAuthState = state,
        actualStartLogin = onRetry,
        haptic = haptic,
        context = context,
        callbackUrlError = ForwardingState(callbackUrlError.orEmpty()) { onCallbackUrlErrorChange(it.ifEmpty { null }) },
        isManualCallbackExpanded = ForwardingState(isManualCallbackExpanded, onManualCallbackExpandedChange),
        keyboard = keyboard,
        callbackUrlInput = ForwardingState(callbackUrlInput, onCallbackUrlInputChange)
    )
}

/** A value the caller holds with its setter, seen as a MutableState; writes go to the setter. */
internal class ForwardingState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * Reads always return the value given to the constructor; a write only calls onChange, so
     * value does not change inside this object and the caller must pass a new ForwardingState on
     * recomposition for the panel to see the update.
     */
    override var value: T
        get() = current
        set(newValue) = onChange(newValue)
    /**
     * Destructuring, as in val (v, set) = state, yields the captured value first.
     */
    override fun component1(): T = current
    /**
     * The second component is the caller's setter itself, so calling it behaves exactly like
     * assigning value.
     */
    override fun component2(): (T) -> Unit = onChange
}
