/*
 * Draws a collapsible API-token area for the SOCKS5 Cloudflare sign-in dialog. ApiTokenSection
 * receives plain values with their change callbacks, pairs each value and callback in a
 * ForwardingState, builds a Socks5CloudflareAuthContent from them and calls it at once. The
 * content's header row flips the expanded flag and resets the error. While the flag is true,
 * ApiTokenForm is shown with the same state holders, scope, app and callbacks, so the header and
 * the form share one set of values.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.CoroutineScope

/**
 * A composable function object that holds MutableState handles rather than plain values. This lets
 * both the header click and the nested form read and write the same holders that its builder
 * supplies.
 */
internal class Socks5CloudflareAuthContent(
    private val isApiTokenExpanded: MutableState<Boolean>,
    private val apiTokenError: MutableState<String?>,
    private val keyboard: SoftwareKeyboardController?,
    private val context: Context,
    private val apiTokenInput: MutableState<String>,
    private val isVerifyingToken: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val app: DornelioApplication,
    private val haptic: HapticFeedback,
    private val onAuthSuccess: () -> Unit,
    private val onDismiss: () -> Unit
) : @Composable () -> Unit {

    /**
     * Reads isApiTokenExpanded.value during composition, so a change to that state leads Compose
     * to run this body again and update the arrow and the form's visibility.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // remember keeps the same interaction source across recompositions. Passing it with
            // indication = null makes the header clickable without showing a ripple on press.
            val interactionSource = remember { MutableInteractionSource() }
            // Header row toggles the API token section and clears any previous error
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) {
                        // The value is read when the click happens, not when the row is composed.
                        // A collapsed section (false) therefore becomes expanded (true) on one
                        // tap.
                        isApiTokenExpanded.value = !isApiTokenExpanded.value
                        apiTokenError.value = null
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the two texts all the width the icon leaves free. With
                // SpaceBetween, this keeps the arrow pinned to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.socks5_cf_auth_btn_api_token),
                        color = textWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(R.string.socks5_cf_auth_api_token_desc),
                        color = textMuted,
                        fontSize = 11.sp
                    )
                }
                // Shows an up arrow while the section is expanded and a down arrow while it is
                // collapsed. The null contentDescription leaves the arrow without a label for
                // accessibility services.
                DornelioIcon(
                    if (isApiTokenExpanded.value) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down,
                    modifier = Modifier.size(16.dp),
                    contentDescription = null,
                    tint = textMuted
                )
            }

            // On collapse, the form stays composed until the shrink-and-fade exit animation
            // finishes, and is then removed.
            AnimatedVisibility(
                visible = isApiTokenExpanded.value,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // The form gets the same error, input and verifying holders that this object
                // holds, so its edits are visible to the header through those shared holders.
                ApiTokenForm(
                    keyboard = keyboard,
                    context = context,
                    apiTokenInput = apiTokenInput,
                    apiTokenError = apiTokenError,
                    isVerifyingToken = isVerifyingToken,
                    scope = scope,
                    app = app,
                    haptic = haptic,
                    onAuthSuccess = onAuthSuccess,
                    onDismiss = onDismiss
                )
            }
        }
    }
}

/**
 * The API-token section of [Socks5CloudflareAuthDialog]: the dialog keeps each value with its
 * setter, and the section's body reads and writes them through [ForwardingState].
 */
@Composable
internal fun ApiTokenSection(
    isApiTokenExpanded: Boolean,
    onApiTokenExpandedChange: (Boolean) -> Unit,
    apiTokenError: String?,
    onApiTokenErrorChange: (String?) -> Unit,
    keyboard: SoftwareKeyboardController?,
    context: Context,
    apiTokenInput: String,
    onApiTokenInputChange: (String) -> Unit,
    isVerifyingToken: Boolean,
    onVerifyingTokenChange: (Boolean) -> Unit,
    scope: CoroutineScope,
    app: DornelioApplication,
    haptic: HapticFeedback,
    onAuthSuccess: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // A null onAuthSuccess becomes a no-op lambda, because the content class requires a non-null
    // callback. New ForwardingState wrappers are built from the current parameters on each
    // recomposition. The trailing () invokes the object right away, so its UI is emitted inside
    // this composable.
    Socks5CloudflareAuthContent(
        isApiTokenExpanded = ForwardingState(isApiTokenExpanded, onApiTokenExpandedChange),
        apiTokenError = ForwardingState(apiTokenError, onApiTokenErrorChange),
        keyboard = keyboard,
        context = context,
        apiTokenInput = ForwardingState(apiTokenInput, onApiTokenInputChange),
        isVerifyingToken = ForwardingState(isVerifyingToken, onVerifyingTokenChange),
        scope = scope,
        app = app,
        haptic = haptic,
        onAuthSuccess = onAuthSuccess ?: {},
        onDismiss = onDismiss
    )()
}
