/*
 * Shows a bottom sheet for one linked Cloudflare account: its name, an id that copies on tap, a
 * subdomain line, and actions to check the session, switch account, log out or cancel. The
 * composable keeps two pieces of UI state, a refreshing flag and a local copy of the expired flag,
 * and passes their setters to the private refreshSession helper, which updates them from a
 * coroutine. Subdomain setup, switching, logout and dismissal are handed to the caller's
 * callbacks. The prefs argument is used only on the refresh path.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.fadingEdges
import com.dornelio.tgproxy.ui.theme.springPress
import kotlinx.coroutines.launch


/**
 * Apart from prefs, the parameters are display values and callbacks. isSessionExpired only seeds
 * the local expired state, and onSessionRefreshed is called only when a refresh yields a new
 * token.
 */
@Composable
fun CloudflareAccountManageSheet(
    prefs: PreferencesManager,
    accountName: String,
    accountId: String,
    subdomain: String,
    isSessionExpired: Boolean,
    onDismiss: () -> Unit,
    onSetupSubdomain: () -> Unit,
    onSwitchAccount: () -> Unit,
    onLogout: () -> Unit,
    onSessionRefreshed: (newToken: String?) -> Unit,
) {
    // Context, haptics and the scope are read here because the helpers below are plain functions
    // that cannot read composition locals or remember a scope. The scope is tied to this
    // composition, so a refresh still running when the sheet leaves composition is cancelled with
    // it.
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()

    // Not keyed, so the flag survives recomposition and resets only when the sheet leaves
    // composition.
    var isRefreshing by remember { mutableStateOf(false) }
    // Keyed on the parameter. If the caller passes true and a refresh then sets it to false, it
    // stays false while the caller keeps passing true. It is rebuilt from the parameter only when
    // the caller's value changes.
    var currentExpired by remember(isSessionExpired) { mutableStateOf(isSessionExpired) }

    // The column scrolls, so the content stays reachable when it is taller than the 480 dp cap
    // given to the sheet.
    DornelioModalBottomSheet(onDismissRequest = onDismiss, maxHeight = 480.dp) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fadingEdges(top = 16.dp, bottom = 24.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            DornelioBottomSheetHeader(
                title = stringResource(R.string.cf_account_dialog_title),
                onClose = onDismiss,
                subtitle = stringResource(R.string.cf_account_dialog_subtitle)
            )

            // Account details card
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = Color.Transparent,
                border = androidx.compose.foundation.BorderStroke(
                    1.dp,
                    amoledBorder
                )
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = accountName,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                        color = if (currentExpired) CfOrange else MaterialTheme.colorScheme.onSurface
                    )
                    // Tapping the id copies it to the clipboard
                    Text(
                        text = accountId,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.clickable { copyAccountId(accountId, context, haptic) }
                    )
                    // A blank subdomain, such as "" or "  ", shows the setup dialog's title
                    // instead, so the row always has tappable text.
                    val subdomainLabel = if (subdomain.isBlank()) {
                        stringResource(R.string.cf_subdomain_dialog_title)
                    } else {
                        subdomain
                    }
                    // Tapping calls onSetupSubdomain whether the label shows the subdomain or the
                    // placeholder. The sheet is not dismissed here, unlike the switch and logout
                    // actions.
                    Text(
                        text = subdomainLabel,
                        style = MaterialTheme.typography.bodySmall,
                        color = CfOrange,
                        modifier = Modifier.clickable(onClick = onSetupSubdomain)
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 1. Session status, tap to refresh
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .springPress {
                            // Setters are passed as lambdas so the non-composable helper can write
                            // state this composable owns.
                            refreshSession(
                                haptic, scope, { isRefreshing = it },
                                prefs, context, onSessionRefreshed, { currentExpired = it }
                            )
                        },
                    shape = RoundedCornerShape(14.dp),
                    color = Color.Transparent,
                    border = androidx.compose.foundation.BorderStroke(
                        1.dp,
                        if (currentExpired) CfOrange.copy(alpha = 0.7f) else amoledBorder
                    )
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The spinner replaces the refresh icon while isRefreshing is true.
                        // refreshSession sets it before launching and clears it in every outcome.
                        if (isRefreshing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = CfOrange
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = null,
                                tint = if (currentExpired) CfOrange else MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                        // The label comes from the local flag, so it changes right after a refresh
                        // without any new value from the caller.
                        Text(
                            text = stringResource(
                                if (currentExpired) R.string.cf_status_session_expired else R.string.cf_status_session_ok
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (currentExpired) CfOrange else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }

                // 2. Switch Button
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .springPress {
                            // The haptic fires first, then the sheet's dismiss callback, then the
                            // switch callback, so the caller sees the close before the switch
                            // request.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onDismiss()
                            onSwitchAccount()
                        },
                    shape = RoundedCornerShape(14.dp),
                    color = CfOrange.copy(alpha = 0.15f),
                    border = androidx.compose.foundation.BorderStroke(
                        1.dp, CfOrange.copy(alpha = 0.6f)
                    )
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.AccountCircle,
                            contentDescription = null,
                            tint = CfOrange,
                            modifier = Modifier.size(18.dp)
                        )
                        Text(
                            text = stringResource(R.string.cf_account_dialog_switch),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontWeight = FontWeight.SemiBold,
                            ),
                            color = CfOrange
                        )
                    }
                }

                // 3. Logout Button
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .springPress {
                            // The same order as the switch button: haptic, then onDismiss, then
                            // onLogout.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onDismiss()
                            onLogout()
                        },
                    shape = RoundedCornerShape(14.dp),
                    color = Color.Transparent,
                    border = androidx.compose.foundation.BorderStroke(
                        1.dp, Color(0xFFEF4444).copy(alpha = 0.4f)
                    )
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The icon, text and border share one literal color, with the border at
                        // 40% alpha.
                        Icon(
                            imageVector = Icons.Default.ExitToApp,
                            contentDescription = null,
                            tint = Color(0xFFEF4444),
                            modifier = Modifier.size(18.dp)
                        )
                        Text(
                            text = stringResource(R.string.cf_account_dialog_logout),
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color(0xFFEF4444)
                        )
                    }
                }

                // Cancel only dismisses and uses the framework's cancel string rather than an app
                // resource.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().height(36.dp)
                ) {
                    Text(
                        text = stringResource(android.R.string.cancel),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * Copies the id as plain text under a fixed clip label, then gives haptic and toast feedback. It
 * is called directly from the id's click handler.
 */
private fun copyAccountId(accountId: String, context: android.content.Context, haptic: androidx.compose.ui.hapticfeedback.HapticFeedback) {
    // A blank id returns before any copy, haptic or toast, so tapping an empty id does nothing.
    if (accountId.isBlank()) return
    // The safe cast yields null instead of throwing if the service is not a ClipboardManager, and
    // the null-safe call then skips setting the clip.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
    clipboard?.setPrimaryClip(android.content.ClipData.newPlainText("Cloudflare Account ID", accountId))
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    Toast.makeText(context, context.getString(R.string.cf_account_dialog_id_copied), Toast.LENGTH_SHORT).show()
}

/**
 * Runs the session check in two stages. First it tries to obtain a fresh token. If none comes
 * back, it verifies the stored token. The outcome sets the local expired flag and shows a toast.
 * Only a fresh token is reported back to the caller.
 */
private fun refreshSession(
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    scope: kotlinx.coroutines.CoroutineScope,
    setRefreshing: (Boolean) -> Unit,
    prefs: PreferencesManager,
    context: android.content.Context,
    onSessionRefreshed: (newToken: String?) -> Unit,
    setExpired: (Boolean) -> Unit
) {
    // The spinner is turned on synchronously, before launch, so it shows on the same press and not
    // after the coroutine is first dispatched.
    setRefreshing(true)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // The coroutine runs in the sheet's composition scope. The UI setters and the Toast calls
    // therefore run in that scope's context after each suspending API call returns.
    scope.launch {
        val freshToken = com.dornelio.tgproxy.service.cloudflare.CloudflareApiClient.tryRefreshToken(prefs)
        // The spinner is cleared in each of the three outcomes below, so each ends with it hidden
        // only after any verification has finished.
        if (freshToken != null) {
            setRefreshing(false)
            setExpired(false)
            Toast.makeText(context, "Сессия Cloudflare успешно обновлена", Toast.LENGTH_SHORT).show()
            // The callback runs last, after the local state and the toast, and only in this
            // branch. The caller never gets null from here, even though the parameter type allows
            // it.
            onSessionRefreshed(freshToken)
        } else {
            // Refresh failed: check whether the stored token is still valid
            val currentToken = prefs.cloudflareToken ?: ""
            // A missing stored token becomes "" and is still sent for verification. That result
            // alone then decides whether the session is marked expired.
            val result = com.dornelio.tgproxy.service.cloudflare.CloudflareApiClient.verifyToken(currentToken)
            setRefreshing(false)
            if (result.isSuccess) {
                // A token that verifies clears the expired flag and shows a short toast, but
                // onSessionRefreshed is not called, since no new token exists.
                setExpired(false)
                Toast.makeText(context, "Токен проверен и активен", Toast.LENGTH_SHORT).show()
            } else {
                // A failed verification marks the session expired, which turns the name, status
                // row and border CfOrange. It shows a long toast rather than a short one.
                setExpired(true)
                Toast.makeText(context, "Срок действия токена истек. Требуется повторный вход.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
