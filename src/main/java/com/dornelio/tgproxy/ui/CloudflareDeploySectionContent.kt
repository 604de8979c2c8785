/*
 * Renders the live status part of the Cloudflare deploy card by switching on a ServerAuthState and
 * drawing one layout per state. While the listener is starting or checking health it shows a
 * spinner, a label and a cancel button. While a callback is awaited it offers to reopen the
 * browser, cancel, or hand over a callback URL by hand. On error it offers retry or cancel. Every
 * button forwards to CloudflareOAuthManager, and this code only reads the state, never writes it.
 * The caller owns the three MutableState values, which are shared with DeployCallbackUrlInput.
 */
package com.dornelio.tgproxy.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.cloudflare.CloudflareOAuthManager
import com.dornelio.tgproxy.service.cloudflare.ServerAuthState
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.CardBorderDark
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textPrimary
import com.dornelio.tgproxy.ui.theme.textSecondary
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * The caller supplies serverState on each recomposition. context is used to read the clipboard,
 * open the browser and start a session. haptic is used only by the paste control and by
 * startBrowserAuth. The three MutableState values are written here and by DeployCallbackUrlInput,
 * so they must stay the same instances across recompositions.
 */
@Composable
internal fun CloudflareDeploySectionContent(
    serverState: ServerAuthState,
    context: Context,
    haptic: HapticFeedback,
    deployCallbackUrlInput: MutableState<String>,
    deployCallbackError: MutableState<String?>,
    isManualCallbackExpandedInDeploy: MutableState<Boolean>
) {
    // Each state branch emits its children straight into this column, which stacks them centered
    // with 8 dp gaps. For states that emit nothing, the column still takes up its 14 dp padding on
    // every side.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Binding the subject to val state gives a smart cast, so the WaitingCallback branch can
        // read authUrl and portalUrl and the Error branch can read message. Any state not listed
        // falls into the empty else branch and draws nothing inside the column.
        when (val state = serverState) {
            is ServerAuthState.StartingServer -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = CfOrange,
                    strokeWidth = 2.dp,
                )
                Text(
                    stringResource(R.string.cf_deploy_server_starting),
                    color = textWhite,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // Cancel only calls cancelActiveListener. Any change to the state shown here comes
                // back from the manager through serverState, not from this click.
                OutlinedButton(
                    onClick = {
                        CloudflareOAuthManager.cancelActiveListener()
                    },
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, CardBorderDark),
                    modifier = Modifier.height(32.dp),
                ) {
                    // A 20 dp circle with transparent fill and border, used as an icon slot. Its
                    // contentColor tints the glyph inside with textSecondary, so only the glyph is
                    // visible.
                    Surface(
                        modifier = Modifier.size(20.dp),
                        shape = CircleShape,
                        color = Color.Transparent,
                        contentColor = textSecondary,
                        border = BorderStroke(1.dp, Color.Transparent),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text("✕", fontSize = 10.sp)
                        }
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(stringResource(R.string.button_cancel), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }

            is ServerAuthState.VerifyingHealth -> {
                // This branch uses the same spinner, label style and cancel button as
                // StartingServer. Only the label resource differs, so a change to one branch's
                // layout usually belongs in the other too.
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = CfOrange,
                    strokeWidth = 2.dp,
                )
                Text(
                    stringResource(R.string.cf_deploy_server_checking),
                    color = textWhite,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                OutlinedButton(
                    onClick = {
                        CloudflareOAuthManager.cancelActiveListener()
                    },
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, CardBorderDark),
                    modifier = Modifier.height(32.dp),
                ) {
                    Surface(
                        modifier = Modifier.size(20.dp),
                        shape = CircleShape,
                        color = Color.Transparent,
                        contentColor = textSecondary,
                        border = BorderStroke(1.dp, Color.Transparent),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text("✕", fontSize = 10.sp)
                        }
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(stringResource(R.string.button_cancel), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }

            is ServerAuthState.ServerReady -> {
                // Ready is the one waiting state with a green spinner instead of CfOrange, and it
                // offers no cancel or other action from this card.
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color(0xFF00E676),
                    strokeWidth = 2.dp,
                )
                Text(
                    stringResource(R.string.cf_deploy_server_ready),
                    color = textWhite,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }

            is ServerAuthState.WaitingCallback -> {
                // The callback wait is the only state with interactive recovery controls: reopen
                // the browser, cancel, and a manual callback path below.
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = CfOrange,
                    strokeWidth = 2.dp,
                )
                Text(
                    stringResource(R.string.cf_deploy_server_waiting),
                    color = textWhite,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    stringResource(R.string.cf_deploy_server_waiting_desc),
                    color = textMuted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The reopen button prefers authUrl and falls back to portalUrl when authUrl
                    // is blank. For example, an authUrl of "" or "  " opens portalUrl instead. The
                    // chosen URL is handed to launchAuthInBrowser with the same context.
                    Button(
                        onClick = {
                            val openUrl = if (state.authUrl.isNotBlank()) state.authUrl else state.portalUrl
                            CloudflareOAuthManager.launchAuthInBrowser(context, openUrl)
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = CfOrange),
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.height(32.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    ) {
                        Surface(
                            modifier = Modifier.size(20.dp),
                            shape = CircleShape,
                            color = Color.Transparent,
                            contentColor = textPrimary,
                            border = BorderStroke(1.dp, Color.Transparent),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("↗", fontSize = 10.sp)
                            }
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(stringResource(R.string.button_reopen_auth), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }

                    // Cancelling here stops the listener through the manager. The manual-input
                    // flag and its text are left as they are.
                    OutlinedButton(
                        onClick = {
                            CloudflareOAuthManager.cancelActiveListener()
                        },
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, CardBorderDark),
                        modifier = Modifier.height(32.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    ) {
                        Surface(
                            modifier = Modifier.size(20.dp),
                            shape = CircleShape,
                            color = Color.Transparent,
                            contentColor = textSecondary,
                            border = BorderStroke(1.dp, Color.Transparent),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("✕", fontSize = 10.sp)
                            }
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(stringResource(R.string.button_cancel), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // Manual callback URL resolution: a copied callback URL is processed directly,
                // otherwise the manual input field is toggled
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .springPress({
                            // The light TextHandleMove haptic marks a tap on the paste control, as
                            // opposed to the LongPress used when starting a session.
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            // The safe cast gives null if the service is missing or not a
                            // ClipboardManager. The chain below then yields an empty string
                            // instead of throwing.
                            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            // An empty clipboard, a missing first item or an item with no text all
                            // collapse to "" through the null-safe calls and orEmpty. Surrounding
                            // whitespace is trimmed before the check.
                            val clipText = cb?.primaryClip?.getItemAt(0)?.text?.toString()?.trim().orEmpty()
                            // The only test is whether the text contains "code=". Text like
                            // "...callback?code=abc&state=xyz" goes to the manager, while "hello"
                            // or "" falls to the toggle branch. Validating the rest of the URL is
                            // left to processCallbackUrl.
                            if (clipText.contains("code=")) {
                                val success = CloudflareOAuthManager.processCallbackUrl(clipText)
                                // On failure the message is stored in the shared error state and
                                // the field is forced open, not toggled, so the error is visible
                                // next to the input. On success nothing local changes here.
                                if (!success) {
                                    deployCallbackError.value = "Неверный формат Callback URL"
                                    isManualCallbackExpandedInDeploy.value = true
                                }
                            } else {
                                // Without a callback-like clipboard, each tap flips the field. Two
                                // taps in a row therefore open and then close it.
                                isManualCallbackExpandedInDeploy.value = !isManualCallbackExpandedInDeploy.value
                            }
                        }),
                    shape = RoundedCornerShape(8.dp),
                    color = CfOrange.copy(alpha = 0.1f),
                    border = BorderStroke(1.dp, CfOrange.copy(alpha = 0.4f)),
                    content = {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            // A small badge drawn with a 15 % CfOrange background and 3 dp rounded
                            // corners, placed before the label of the paste control.
                            Text(
                                "APP",
                                fontSize = 8.sp,
                                fontWeight = FontWeight.Bold,
                                color = CfOrange,
                                modifier = Modifier
                                    .background(CfOrange.copy(alpha = 0.15f), RoundedCornerShape(3.dp))
                                    .padding(horizontal = 3.dp, vertical = 1.dp),
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(stringResource(R.string.button_insert_URL), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = CfOrange)
                        }
                    },
                )

                // Visibility follows the caller's flag, which is set both by the toggle and by a
                // failed paste. The field expands and fades in on entry, and shrinks and fades out
                // on exit.
                AnimatedVisibility(
                    visible = isManualCallbackExpandedInDeploy.value,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut(),
                ) {
                    // The same input and error states are passed down, so an error set by a failed
                    // clipboard paste shows in this field. Text typed there is kept in the
                    // caller's state while the field is hidden.
                    DeployCallbackUrlInput(
                        deployCallbackUrlInput = deployCallbackUrlInput,
                        deployCallbackError = deployCallbackError
                    )
                }
            }

            is ServerAuthState.ExchangingTokens -> {
                // Token exchange shows a green spinner with a literal text instead of a string
                // resource, and it offers no cancel button.
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color(0xFF00E676),
                    strokeWidth = 2.dp,
                )
                Text(
                    "Синхронизация сессии Cloudflare...",
                    color = textWhite,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }

            is ServerAuthState.Error -> {
                // The error layout swaps the spinner for a red error icon of the same 22 dp size,
                // so the card's height stays close to that of the other states.
                DornelioIcon(
                    R.drawable.ic_stat_proxy_error,
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFFEF4444),
                )
                // The manager's message is shown verbatim in light red with 15 sp line height, so
                // multi-line messages stay compact.
                Text(
                    state.message,
                    color = Color(0xFFFCA5A5),
                    fontSize = 11.5.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 15.sp,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Retry calls startBrowserAuth and begins a fresh session with its own
                    // long-press haptic. It does not just reopen an earlier URL, since Error
                    // carries none.
                    Button(
                        onClick = {
                            startBrowserAuth(haptic, context)
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = CfOrange),
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.height(32.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    ) {
                        Surface(
                            modifier = Modifier.size(20.dp),
                            shape = CircleShape,
                            color = Color.Transparent,
                            contentColor = textPrimary,
                            border = BorderStroke(1.dp, Color.Transparent),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                // The retry glyph is a 10 dp drawable. It takes the textPrimary
                                // contentColor from the surrounding Surface because no tint is
                                // passed.
                                DornelioIcon(
                                    R.drawable.ic_stat_cloud_redo_heavy,
                                    modifier = Modifier.size(10.dp),
                                )
                            }
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(stringResource(id = R.string.dornelio_button_retry), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }

                    // Cancel is offered even after an error, so the listener can be stopped
                    // through the manager instead of retrying.
                    OutlinedButton(
                        onClick = {
                            CloudflareOAuthManager.cancelActiveListener()
                        },
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, CardBorderDark),
                        modifier = Modifier.height(32.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    ) {
                        Surface(
                            modifier = Modifier.size(20.dp),
                            shape = CircleShape,
                            color = Color.Transparent,
                            contentColor = textSecondary,
                            border = BorderStroke(1.dp, Color.Transparent),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("✕", fontSize = 10.sp)
                            }
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(stringResource(R.string.button_cancel), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            else -> {}
        }
    }
}

/** Starts (or restarts) the browser login: the loopback listener and the browser. */
internal fun startBrowserAuth(haptic: HapticFeedback, context: Context) {
    // The long-press haptic fires before the session starts, so the user feels the tap even if
    // starting the session takes time or fails.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // All listener and browser work is delegated to the manager. Later progress reaches the UI
    // only through the ServerAuthState that is fed back into CloudflareDeploySectionContent.
    CloudflareOAuthManager.startAuthSession(context)
}
