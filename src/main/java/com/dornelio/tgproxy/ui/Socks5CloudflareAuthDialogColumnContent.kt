/*
 * Builds the API-token step of the Cloudflare sign-in sheet as a Compose form and runs the token
 * check behind its save button. ApiTokenForm packs the caller's state holders and callbacks into a
 * private holder class and renders that class's Content extension inside the caller's
 * AnimatedVisibilityScope. The caller owns the three MutableState objects, and the code here
 * shares them: typing clears the error, and the save click sets the verifying flag and launches
 * verifyCloudflareToken on the caller's scope. That function writes the flag and the error back,
 * which recomposes the button through VerifyButtonContent. Only a fully successful check saves the
 * session, and then onAuthSuccess runs before onDismiss.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.dornelio.tgproxy.service.cloudflare.CloudflareApiClient
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textDim
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds references only, so Content and onVerifyClick can share ten dependencies without passing
 * them around. ApiTokenForm builds a fresh instance on each recomposition, so the class keeps no
 * state of its own, and everything that changes lives in the caller's MutableState fields.
 */
private class Socks5CloudflareAuthDialogColumnContent(
    private val keyboard: SoftwareKeyboardController?,
    private val context: Context,
    private val apiTokenInput: MutableState<String>,
    private val apiTokenError: MutableState<String?>,
    private val isVerifyingToken: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val app: DornelioApplication,
    private val haptic: HapticFeedback,
    private val onAuthSuccess: () -> Unit,
    private val onDismiss: () -> Unit
) {

        /**
         * A tutorial block for creating the Cloudflare API Token:
         * 1. Clickable link to CloudFlare Token (API) page
         * 2. Creation instruction
         * 3. Input field for the API Token
         * 4. Save Token button (with loading state)
         */
    @Composable
    fun AnimatedVisibilityScope.Content() {
            // Stacks the instruction box, the token field, the optional error line and the save
            // button top to bottom with 10dp gaps, all at full width.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth()
            ) {
                // ── 1. How to create: step-by-step block ──
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, amoledBorder, RoundedCornerShape(10.dp))
                        .padding(12.dp)
                ) {
                    // Heading of the bordered instruction box, in the dimmed Cloudflare orange so
                    // it stands apart from the step texts below.
                    Text(
                        text = stringResource(R.string.socks5_cf_auth_api_token_how_to_title),
                        fontSize = 11.5.sp,
                        color = CloudflareOrangeDim,
                        fontWeight = FontWeight.Bold
                    )
                    // First instruction step, shown above the link button.
                    Text(
                        text = stringResource(R.string.socks5_cf_auth_api_token_step1),
                        fontSize = 11.sp,
                        color = textWhite.copy(alpha = 0.85f),
                        lineHeight = 15.sp
                    )
                    
                    // Button-link to the Cloudflare API tokens page
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = CloudflareOrange.copy(alpha = 0.12f),
                        border = BorderStroke(1.dp, CloudflareOrange.copy(alpha = 0.4f)),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable {
                                // The same address is written out again in the Text further down,
                                // so a change must be made in both places.
                                val url = "https://dash.cloudflare.com/profile/api-tokens"
                                // ACTION_VIEW on an https URI lets the system pick an app that
                                // handles web links.
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                // Runs on each tap of the whole 36dp surface, because clickable
                                // sits on the clipped surface modifier and not on the text.
                                context.startActivity(intent)
                            }
                    ) {
                        // Fills the 36dp surface and centres the icon and the address horizontally
                        // inside it.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // The icon is decorative next to the address text, so it carries no
                            // content description.
                            Icon(
                                imageVector = Socks5ProxyIcons.OpenInNew,
                                contentDescription = null,
                                tint = CloudflareOrange,
                                modifier = Modifier.size(14.dp)
                            )
                            // Fixed 6dp gap between the icon and the address.
                            Spacer(modifier = Modifier.width(6.dp))
                            // Monospace so the shown address reads exactly as typed.
                            Text(
                                text = "https://dash.cloudflare.com/profile/api-tokens",
                                fontSize = 11.sp,
                                color = CloudflareOrange,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }

                    // Second and third steps follow the link, so the user opens the page before
                    // being told what to do there.
                    Text(
                        text = stringResource(R.string.socks5_cf_auth_api_token_step2),
                        fontSize = 11.sp,
                        color = textWhite.copy(alpha = 0.85f),
                        lineHeight = 15.sp
                    )
                    // Last step text in the box, shown just above the token field.
                    Text(
                        text = stringResource(R.string.socks5_cf_auth_api_token_step3),
                        fontSize = 11.sp,
                        color = textWhite.copy(alpha = 0.85f),
                        lineHeight = 15.sp
                    )
                }

                // ── 2. Field for entering the API token ──
                OutlinedTextField(
                    value = apiTokenInput.value,
                    onValueChange = {
                        apiTokenInput.value = it
                        apiTokenError.value = null
                    },
                    placeholder = {
                        Text(
                            stringResource(
                                R.string.socks5_cf_auth_api_token_placeholder
                            ),
                            color = textDim,
                            fontSize = 12.sp
                        )
                    },
                    isError = apiTokenError.value != null,
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(
                        color = textWhite,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { keyboard?.hide() }
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = CloudflareOrange,
                        focusedBorderColor = CloudflareOrange,
                        unfocusedBorderColor = amoledBorder,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent
                    )
                )

                // ── 3. Error in the input field ──
                apiTokenError.value?.let { err ->
                    Text(
                        text = err,
                        color = Color(0xFFEF4444),
                        fontSize = 11.sp
                    )
                }

                // ── 4. Button to save token (with loading state) ──
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = CloudflareOrange.copy(alpha = 0.15f),
                    border = BorderStroke(
                        1.dp,
                        CloudflareOrange.copy(alpha = 0.6f)
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .springPress(
                            onClick = { onVerifyClick() },
                            enabled = !isVerifyingToken.value
                        )
                ) {
                    // Receives the state object itself rather than its value, so the button
                    // content reads it and redraws when the flag flips. While the flag is true,
                    // springPress is disabled, which blocks a second launch.
                    VerifyButtonContent(isVerifyingToken)
                }
            }
        }

    /**
     * Clicking the verify button:
     *  • Trims the API token
     *  • Activates the loading state in the button
     *  • Starts the async verification
     */
    private fun onVerifyClick() {
        // Trims whitespace picked up when pasting, so "  abc\n" is checked and saved as "abc".
        val cleanToken = apiTokenInput.value.trim()
        // A blank or whitespace-only entry does nothing at all: no error is shown and the flag
        // stays unchanged.
        if (cleanToken.isNotBlank()) {
            // Set before launching, so the next frame disables the button and shows the spinner
            // while the coroutine runs.
            isVerifyingToken.value = true
            // Clears an error left over from an earlier attempt before the new result arrives.
            apiTokenError.value = null
            // Uses the caller's scope, so the check's lifetime follows whatever owns that scope
            // rather than this short-lived holder.
            scope.launch {
                // Gets the trimmed copy taken before launch, so edits made during the check do not
                // change which token is verified and saved.
                verifyCloudflareToken(
                    token = cleanToken,
                    context = context,
                    app = app,
                    haptic = haptic,
                    onAuthSuccess = onAuthSuccess,
                    onDismiss = onDismiss,
                    isVerifyingToken = isVerifyingToken,
                    apiTokenError = apiTokenError
                )
            }
        }
    }
}

/** The API-token form under the section header of [Socks5CloudflareAuthDialog]. */
@Composable
internal fun AnimatedVisibilityScope.ApiTokenForm(
    keyboard: SoftwareKeyboardController?,
    context: Context,
    apiTokenInput: MutableState<String>,
    apiTokenError: MutableState<String?>,
    isVerifyingToken: MutableState<Boolean>,
    scope: CoroutineScope,
    app: DornelioApplication,
    haptic: HapticFeedback,
    onAuthSuccess: () -> Unit,
    onDismiss: () -> Unit
) {
    // Rebuilding this each recomposition costs little, because it only stores references to state
    // the caller keeps.
    val form = Socks5CloudflareAuthDialogColumnContent(
        keyboard, context, apiTokenInput, apiTokenError, isVerifyingToken, scope, app, haptic, onAuthSuccess, onDismiss
    )
    // with(form) adds form as a second receiver beside the AnimatedVisibilityScope, which a member
    // extension like Content needs to be called.
    with(form) { Content() }
}

/**
 * Exposes the link icon through one shared entry point.
 */
internal object Socks5ProxyIcons {
    /**
     * Returns the auto-mirrored variant, which Compose flips in right-to-left layouts.
     */
    val OpenInNew: ImageVector get() = Icons.AutoMirrored.Rounded.OpenInNew
}

/** The save button's label, or a spinner while the token is being checked. */
@Composable
internal fun VerifyButtonContent(isVerifyingToken: MutableState<Boolean>) {
    // Fills the button surface so either label sits centred in its 42dp height.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Reading value here subscribes this composable to the flag, so it swaps between spinner
        // and label on its own.
        if (isVerifyingToken.value) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A small 16dp spinner with a 2dp stroke fits beside the text inside the button.
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = CloudflareOrange, strokeWidth = 2.dp)
                Text(stringResource(R.string.socks5_cf_auth_api_token_verifying), color = CloudflareOrange, fontSize = 13.sp)
            }
        } else {
            // Idle label, in a heavier weight than the verifying text.
            Text(stringResource(R.string.socks5_cf_auth_api_token_save), color = CloudflareOrange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Checks the token with Cloudflare, reads its first account and that account's workers.dev
 * subdomain, and saves the session; then reports success and closes the sheet. A refused token or
 * one without an account sets [apiTokenError]. [isVerifyingToken] ends false on every path.
 */
internal suspend fun verifyCloudflareToken(
    token: String,
    context: Context,
    app: DornelioApplication,
    haptic: HapticFeedback,
    onAuthSuccess: () -> Unit,
    onDismiss: () -> Unit,
    isVerifyingToken: MutableState<Boolean>,
    apiTokenError: MutableState<String?>
) {
    // Each client call returns a Result, so errors arrive as values rather than exceptions.
    val verified = CloudflareApiClient.verifyToken(token)
    // Treats a failed call and a success whose value is not true (false or null) as the same
    // rejection.
    if (verified.isFailure || verified.getOrNull() != true) {
        isVerifyingToken.value = false
        // Uses the exception message when it is non-blank, otherwise a fixed message; a failure
        // with an empty message or a plain false result gets the fixed text.
        apiTokenError.value = verified.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
            ?: "Токен недействителен или отозван в панели Cloudflare"
        // The same long-press haptic marks both failure and success.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Returning here means no accounts are fetched and nothing is saved.
        return
    }
    // A failed account request and an empty list both become null; with several accounts, only the
    // first is used.
    val account = CloudflareApiClient.getAccounts(token).getOrNull()?.firstOrNull()
    if (account == null) {
        isVerifyingToken.value = false
        // Fixed message pointing to the Account: Read permission, since the token passed but
        // exposes no account.
        apiTokenError.value = "У токена нет доступа ни к одному аккаунту. Проверьте права Account: Read."
        // Failure haptic, matching the rejected-token path.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        return
    }
    // A missing subdomain does not stop sign-in; a failed lookup is saved as an empty string.
    val subdomain = CloudflareApiClient.getSubdomain(token, account.id).getOrNull() ?: ""
    // Saves the token, null, the account id, the account name and the subdomain in that order.
    app.prefsManager.saveCloudflareSession(token, null, account.id, account.name, subdomain)
    // Cleared before the callbacks, so the button is idle again if the sheet stays visible.
    isVerifyingToken.value = false
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // Confirms the save with a short toast built from the given context.
    Toast.makeText(context, context.getString(R.string.cf_deploy_token_saved), Toast.LENGTH_SHORT).show()
    // The success callback runs before dismissal, so the caller sees the saved session before the
    // sheet is closed.
    onAuthSuccess()
    onDismiss()
}
