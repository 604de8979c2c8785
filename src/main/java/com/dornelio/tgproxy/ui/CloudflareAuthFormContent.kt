/*
 * Renders a Compose form where the user pastes an OAuth callback URL, sees an error under the
 * field, and submits it with a tappable button. All state lives in two caller-supplied
 * MutableState holders, so the caller owns and can observe them. Typing writes the input and
 * clears any error. Submitting trims the text, rejects it locally if it lacks "code=", and
 * otherwise hands it to CloudflareOAuthManager.processCallbackUrl, whose Boolean result decides
 * whether an error is set.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.LocalTextStyle
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.cloudflare.CloudflareOAuthManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Form for pasting the OAuth callback URL and submitting it to
 * [CloudflareOAuthManager.processCallbackUrl].
 */
internal class CloudflareAuthFormContent(
    private val keyboard: SoftwareKeyboardController?,
    private val callbackUrlInput: MutableState<String>,
    private val callbackUrlError: MutableState<String?>,
    private val context: Context,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed directly where
     * AnimatedVisibility expects its content lambda, with the scope as its argument.
     */
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Stacks the field, the optional error line and the button with 8dp gaps, aligned to the
        // start so the error text sits flush left under the field.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Field for the callback URL the user pastes after authorizing
            OutlinedTextField(
                value = callbackUrlInput.value,
                onValueChange = {
                    callbackUrlInput.value = it
                    callbackUrlError.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(
                        context.getString(R.string.socks5_cf_auth_url_placeholder),
                        fontSize = 12.sp,
                    )
                },
                textStyle = LocalTextStyle.current.copy(
                    color = textWhite,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                ),
                isError = callbackUrlError.value != null,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { keyboard?.hide() }
                ),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    cursorColor = CloudflareOrange,
                    focusedBorderColor = CloudflareOrange,
                    unfocusedBorderColor = amoledBorder,
                ),
            )

            // Validation message shown below the field
            if (callbackUrlError.value != null) {
                // The enclosing null check means the empty-string fallback is only there to
                // satisfy the nullable type.
                Text(
                    callbackUrlError.value ?: "",
                    color = Color(0xFFEF4444),
                    fontSize = 11.sp,
                )
            }

            // This Surface serves as the submit button, and the lambda passed to springPress holds
            // the submit logic run on press.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .springPress {
                        // Trimming drops whitespace picked up while pasting, so " ...?code=abc \n"
                        // is both checked and submitted as "...?code=abc".
                        val url = callbackUrlInput.value.trim()
                        // Any input without the substring "code=", including an empty field, is
                        // rejected before the manager is called. Because this is a plain substring
                        // test, passing it only means the manager gets asked to handle the URL.
                        if (!url.contains("code=")) {
                            // Setting the error both shows the message and turns on the field's
                            // isError outline, and the next keystroke clears it through
                            // onValueChange.
                            callbackUrlError.value =
                                context.getString(R.string.socks5_cf_auth_url_invalid)
                            // Returns from the press lambda only, so the manager is never reached
                            // for input that fails the check.
                            return@springPress
                        }
                        // processCallbackUrl is called directly inside the press handler, and on a
                        // true result this form changes nothing, leaving the input and error
                        // states as they were.
                        CloudflareOAuthManager.processCallbackUrl(url).let { ok ->
                            if (!ok) {
                                // A rejection by the manager reuses the same invalid-URL message,
                                // so both failure paths look identical to the user.
                                callbackUrlError.value =
                                    context.getString(R.string.socks5_cf_auth_url_invalid)
                            }
                        }
                    },
                shape = RoundedCornerShape(10.dp),
                color = CloudflareOrange.copy(alpha = 0.15f),
                border = BorderStroke(1.dp, CloudflareOrange.copy(alpha = 0.6f)),
            ) {
                // The Box fills the 40dp Surface so the label is centred both horizontally and
                // vertically.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The label uses the orange at full opacity, set against the button's 15%
                    // tinted fill and 60% border.
                    Text(
                        context.getString(R.string.socks5_cf_auth_submit),
                        color = CloudflareOrange,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
