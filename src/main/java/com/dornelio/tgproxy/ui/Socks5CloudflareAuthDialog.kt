/*
 * Builds a bottom-sheet panel that offers several ways to authorize a Cloudflare Worker: starting
 * an OAuth session, pasting a callback URL by hand, entering an API token, or saving a custom
 * domain. The top-level composable keeps every input, expansion, verifying and error value in
 * remembered state. It passes each value down together with a setter lambda to AuthStatusMessage,
 * ApiTokenSection and CustomDomainSection. The OAuth status is read from
 * CloudflareOAuthManager.authState. A status card shows only while that state is waiting for a
 * callback, exchanging tokens, or in error. Results leave the panel only through the caller's
 * onDismiss, onAuthSuccess, onCustomWorkerSaved and onOpenManualGuide callbacks.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.cloudflare.CloudflareOAuthManager
import com.dornelio.tgproxy.service.cloudflare.ServerAuthState
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.fadingEdges
import com.dornelio.tgproxy.ui.theme.springPress

/**
 * Cloudflare Worker 授权面板。
 * 提供 Cloudflare OAuth 登录、手动回调、API Token 配置与自定义域名录入。
 */
@Composable
fun Socks5CloudflareAuthDialog(
    onDismiss: () -> Unit,
    onAuthSuccess: (() -> Unit)? = null,
    onStartLogin: (() -> Unit)? = null,
    onCustomWorkerSaved: (String) -> Unit,
    onOpenManualGuide: () -> Unit,
) {
    // The composition's context is shared by the default login action, the status card, the token
    // section and the domain section, so all of them act on the same host.
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val app = DornelioApplication.instance
    // LocalSoftwareKeyboardController.current is nullable, so the sections that receive this
    // controller get a value that may be absent.
    val keyboard = LocalSoftwareKeyboardController.current
    // This scope belongs to the sheet's composition, so any coroutine launched from it is
    // cancelled when the sheet leaves. Of the sections, only ApiTokenSection receives it.
    val scope = rememberCoroutineScope()

    // 外部未提供登录行为时，默认启动内置的 Cloudflare 授权会话
    val actualStartLogin = onStartLogin ?: {
        // With no onStartLogin supplied, the header button and the status card's retry both fall
        // back to this built-in session start. A supplied lambda replaces it in both places at
        // once.
        CloudflareOAuthManager.startAuthSession(context)
    }

    // Collecting the StateFlow as Compose state makes every new authorization state recompose the
    // panel. That recomposition is how the status card appears, changes border colour, or
    // disappears.
    val cfAuthState by CloudflareOAuthManager.authState.collectAsState()

    // 手动回调输入模式
    var isManualCallbackExpanded by remember { mutableStateOf(false) }
    // These callback values live at this level rather than inside the status card. They therefore
    // survive the card leaving and re-entering composition when the auth state changes, but they
    // are lost once the whole sheet is removed.
    var callbackUrlInput by remember { mutableStateOf("") }
    var callbackUrlError by remember { mutableStateOf<String?>(null) }

    // API Token 模式
    var isApiTokenExpanded by remember { mutableStateOf(false) }
    var apiTokenInput by remember { mutableStateOf("") }
    var apiTokenError by remember { mutableStateOf<String?>(null) }
    // The verifying flag is owned here, but only ApiTokenSection turns it on and off, through
    // onVerifyingTokenChange.
    var isVerifyingToken by remember { mutableStateOf(false) }

    // 自定义域名模式
    var isCustomInputExpanded by remember { mutableStateOf(false) }
    var customDomainInput by remember { mutableStateOf("") }
    // Despite its generic name, this error belongs only to the custom-domain section and is
    // changed only through onInputErrorChange.
    var inputError by remember { mutableStateOf<String?>(null) }

    // The sheet is capped at 480dp. Taller content scrolls inside the column below instead of
    // growing the sheet.
    DornelioModalBottomSheet(onDismissRequest = onDismiss, maxHeight = 480.dp) {
        // The padding comes after verticalScroll, so the 20dp side inset is applied to the
        // scrolled content rather than to the scroll viewport.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fadingEdges(16.dp, 24.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            DornelioBottomSheetHeader(
                title = stringResource(R.string.socks5_cf_auth_title),
                onClose = onDismiss,
                subtitle = stringResource(R.string.socks5_cf_auth_desc)
            )
            // 1. Check Connection Section
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, amoledBorder)
            ) {
                val buttonHaptic = LocalHapticFeedback.current

                // Button to check connection
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .springPress({
                            buttonHaptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }),
                    shape = RoundedCornerShape(10.dp),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, amoledBorder)
                ) {

                        Text(
                            text = stringResource(R.string.socks5_cf_auth_check_btn),
                            style = MaterialTheme.typography.labelMedium,
                            color = Color.White
                        )
                }
            }

            // 2. Cloudflare Auth Section (Primary)
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .springPress({
                        // The primary login press uses the stronger LongPress haptic, while the
                        // secondary buttons in this panel use TextHandleMove. The feedback fires
                        // before the login action starts.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        actualStartLogin()
                    }),
                shape = RoundedCornerShape(14.dp),
                color = CloudflareOrange.copy(alpha = 0.15f),
                border = BorderStroke(1.dp, CloudflareOrange.copy(alpha = 0.6f))
            ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.socks5_cf_auth_login_btn),
                            style = MaterialTheme.typography.labelLarge,
                            color = Color.White
                        )
                    }
            }

            // Show Auth progress, including the manual callback input
            val currentAuthState = cfAuthState
            // Copying the delegated state into a local val lets the `is` checks smart-cast it for
            // the branches below, which a `by` delegate does not allow. For example, Error shows
            // the card with a red border, WaitingCallback shows it with an orange one, and any
            // other ServerAuthState hides the card together with its manual callback input.
            if (currentAuthState is ServerAuthState.WaitingCallback ||
                currentAuthState is ServerAuthState.ExchangingTokens ||
                currentAuthState is ServerAuthState.Error
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.Transparent,
                    border = BorderStroke(
                        1.dp,
                        if (currentAuthState is ServerAuthState.Error) Color(0xFFEF4444).copy(alpha = 0.45f)
                        else CloudflareOrange.copy(alpha = 0.4f)
                    )
                ) {
                    // Retry is wired to the same action as the login button, so a retry follows
                    // any caller override. The callback text, its error and the expanded flag are
                    // all read from and written back to this composable's state.
                    AuthStatusMessage(
                        state = currentAuthState,
                        onRetry = actualStartLogin,
                        haptic = haptic,
                        context = context,
                        callbackUrlError = callbackUrlError,
                        onCallbackUrlErrorChange = { callbackUrlError = it },
                        isManualCallbackExpanded = isManualCallbackExpanded,
                        onManualCallbackExpandedChange = { isManualCallbackExpanded = it },
                        keyboard = keyboard,
                        callbackUrlInput = callbackUrlInput,
                        onCallbackUrlInputChange = { callbackUrlInput = it }
                    )
                }
            }

            // 3. API Token Section
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, amoledBorder)
            ) {
                // The token section receives the nullable onAuthSuccess together with onDismiss,
                // and it gets the shared scope for its verification work. Every value it edits is
                // written back through the setter lambdas into the state declared above.
                ApiTokenSection(
                    isApiTokenExpanded = isApiTokenExpanded,
                    onApiTokenExpandedChange = { isApiTokenExpanded = it },
                    apiTokenError = apiTokenError,
                    onApiTokenErrorChange = { apiTokenError = it },
                    keyboard = keyboard,
                    context = context,
                    apiTokenInput = apiTokenInput,
                    onApiTokenInputChange = { apiTokenInput = it },
                    isVerifyingToken = isVerifyingToken,
                    onVerifyingTokenChange = { isVerifyingToken = it },
                    scope = scope,
                    app = app,
                    haptic = haptic,
                    onAuthSuccess = onAuthSuccess,
                    onDismiss = onDismiss
                )
            }

            // 4. Custom Domain Section
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, amoledBorder)
            ) {
                // This section is the only place from which onCustomWorkerSaved can be invoked. It
                // also reads and writes its input, its error and its expanded flag through the
                // hoisted state above.
                CustomDomainSection(
                    isCustomInputExpanded = isCustomInputExpanded,
                    onCustomInputExpandedChange = { isCustomInputExpanded = it },
                    inputError = inputError,
                    onInputErrorChange = { inputError = it },
                    keyboard = keyboard,
                    customDomainInput = customDomainInput,
                    onCustomDomainInputChange = { customDomainInput = it },
                    context = context,
                    app = app,
                    haptic = haptic,
                    onCustomWorkerSaved = onCustomWorkerSaved
                )
            }

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .springPress({
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        // Opening the guide does not call onDismiss, so this press alone does not
                        // close the sheet. Whether it closes depends on what the caller's
                        // onOpenManualGuide does.
                        onOpenManualGuide()
                    }),
                shape = RoundedCornerShape(12.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, amoledBorder)
            ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.padding(horizontal = 12.dp)
                    ) {
                        // The content description is null because the text next to the icon
                        // already labels the button for accessibility.
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.MenuBook,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(18.dp)
                        )
                        Text(
                            text = stringResource(R.string.socks5_cf_manual_guide_btn),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
            }

            // Close Button
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
            ) {
                // Closing uses the same onDismiss as the header's close action and the sheet's own
                // dismiss request, so all three exits behave identically.
                Text(
                    text = stringResource(R.string.action_close),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
