/*
 * Shows a bottom sheet where the user picks the subdomain part of a workers.dev address and
 * registers it through CloudflareApiClient, using the token and account ID stored in prefsManager.
 * While the user types, the text is only lowercased and capped. On submit it is cleaned, validated
 * and sent in a coroutine, and isRegistering locks input, dismissal and resubmission until the
 * call returns. Success saves the returned slug, shows a toast, calls onSubdomainConfigured and
 * then onDismiss. Failure turns the exception message into errorMessage, which tints the input
 * card red until the next edit.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.cloudflare.CloudflareApiClient
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.fadingEdges
import com.dornelio.tgproxy.ui.theme.springPress
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.launch

// The notice icon and text, the suffix label and the submit button use CloudflareOrange
// (Socks5OnboardingDialog.kt).
/**
 * Used at 60% alpha for the input card border while errorMessage is non-null.
 */
private val ErrorRed = Color(0xFFEF4444)

/**
 * initialSubdomain seeds the field only once. onSubdomainConfigured receives the slug that was
 * actually saved, which can differ from the typed text after cleaning or a server-returned value.
 */
@Composable
fun CloudflareSubdomainSetupDialog(
    onDismiss: () -> Unit,
    onSubdomainConfigured: (String) -> Unit,
    initialSubdomain: String = ""
) {
    val haptic = LocalHapticFeedback.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    // prefsManager on this instance supplies the credentials, read at submit time rather than at
    // composition, and stores the registered subdomain on success.
    val app = DornelioApplication.instance
    val scope = rememberCoroutineScope()

    // remember has no keys, so a later change to initialSubdomain is ignored. The seed is trimmed
    // and lowercased but neither cleaned nor capped at 32.
    var subdomainInput by remember { mutableStateOf(initialSubdomain.trim().lowercase(Locale.ROOT)) }
    var isRegistering by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    fun cleanInput(raw: String): String {
        return raw.trim().lowercase(Locale.ROOT)
            .removePrefix("https://").removePrefix("http://")
            .removeSuffix(".workers.dev")
            .replace(Regex("[^a-z0-9-]"), "")
    }

    // Returns a localized error string or null, and the first failing check wins. Input that
    // cleans to nothing, such as "___", reports empty. "ab" reports too short. "-ab" passes the
    // length and character checks but fails the hyphen-edge rule. The field caps typed text at 32
    // characters, but the seed is not capped, so the too-long branch can still fire.
    fun validateSubdomain(sub: String): String? {
        if (sub.isBlank()) return context.getString(R.string.cf_subdomain_err_empty)
        if (sub.length < 3) return context.getString(R.string.cf_subdomain_err_too_short)
        if (sub.length > 32) return context.getString(R.string.cf_subdomain_err_too_long)
        if (!sub.matches(Regex("^[a-z0-9-]+$"))) {
            return context.getString(R.string.cf_subdomain_err_invalid_chars)
        }
        if (sub.startsWith("-") || sub.endsWith("-")) {
            return context.getString(R.string.cf_subdomain_err_hyphen_edge)
        }
        return null
    }

    fun generateRandomSubdomain(): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        val suffix = (1..5).map { chars.random(Random.Default) }.joinToString("")
        return "tg-node-$suffix"
    }

    // Runs from both the keyboard Done action and the submit button. It checks in a fixed order:
    // credentials first, then the cleaned input, and only then starts the network call. Each early
    // failure sets errorMessage and vibrates without touching isRegistering.
    fun submitRegistration() {
        keyboardController?.hide()
        // A missing preference becomes "", so the blank check below covers both absent and empty
        // values.
        val cfToken = app.prefsManager.cloudflareToken ?: ""
        val cfAccountId = app.prefsManager.cloudflareAccountId ?: ""
        if (cfToken.isBlank() || cfAccountId.isBlank()) {
            errorMessage = context.getString(R.string.cf_deploy_subdomain_reg_error)
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            return
        }

        // The cleaned value, not subdomainInput, is validated and sent, so the preview card can
        // show characters that will be dropped.
        val cleaned = cleanInput(subdomainInput)
        val validationErr = validateSubdomain(cleaned)
        if (validationErr != null) {
            errorMessage = validationErr
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            return
        }

        // Setting this before launching disables the field, swaps the button to the spinner and
        // blocks dismissal immediately. Clearing errorMessage resets the red border.
        isRegistering = true
        errorMessage = null
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)

        // The scope comes from rememberCoroutineScope, so the request is cancelled if the sheet
        // leaves composition before it finishes.
        scope.launch {
            val result = CloudflareApiClient.registerSubdomain(cfToken, cfAccountId, cleaned, app.prefsManager)
            // Reset before branching, so both the success and failure paths see the controls
            // re-enabled.
            isRegistering = false
            if (result.isSuccess) {
                // A null success value falls back to the cleaned input.
                val savedSlug = result.getOrNull() ?: cleaned
                app.prefsManager.cloudflareSubdomain = savedSlug
                Toast.makeText(
                    context,
                    context.getString(R.string.cf_deploy_subdomain_activated, savedSlug),
                    Toast.LENGTH_SHORT
                ).show()
                // onSubdomainConfigured runs before onDismiss, so the caller gets the slug while
                // the sheet is still composed. The preference is already written by this point.
                onSubdomainConfigured(savedSlug)
                onDismiss()
            } else {
                // A missing message becomes "", which makes every contains check false and falls
                // through to the generic error below.
                val exMsg = result.exceptionOrNull()?.message ?: ""
                // Error code 10013 or a matching message means the subdomain is already in use
                val isConflict = exMsg.contains("10013") ||
                    exMsg.contains("already exists", ignoreCase = true) ||
                    exMsg.contains("taken", ignoreCase = true)
                // Precedence: a conflict maps to the localized "already taken" text, any other
                // non-blank message is shown raw, and only a messageless failure uses the generic
                // registration error.
                errorMessage = when {
                    isConflict -> context.getString(R.string.cf_subdomain_err_already_taken)
                    exMsg.isNotBlank() -> exMsg
                    else -> context.getString(R.string.cf_deploy_subdomain_reg_error)
                }
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
        }
    }

    // Swipe or outside-tap dismissal is ignored while a request is running.
    DornelioModalBottomSheet(
        onDismissRequest = { if (!isRegistering) onDismiss() },
        maxHeight = 480.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fadingEdges(top = 16.dp, bottom = 24.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Header
            DornelioBottomSheetHeader(
                title = stringResource(R.string.cf_subdomain_dialog_title),
                onClose = { if (!isRegistering) onDismiss() },
                subtitle = stringResource(R.string.cf_subdomain_dialog_subtitle)
            )

            // CF Token reference notice
            Surface(
                color = Color.Transparent,
                shape = RoundedCornerShape(14.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, amoledBorder),
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Info,
                        contentDescription = null,
                        tint = CloudflareOrange,
                        modifier = Modifier.size(12.dp)
                    )
                    // This notice text is hard-coded rather than taken from string resources,
                    // unlike the rest of the sheet.
                    Text(
                        text = "Orbit: Using Worker deployment Token. You can edit Token or account ID in Settings Panel anytime.",
                        style = MaterialTheme.typography.labelSmall,
                        color = CloudflareOrange.copy(alpha = 0.92f),
                        fontSize = 9.sp,
                        lineHeight = 12.sp
                    )
                }
            }

            // TextField input card
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.Transparent,
                shape = RoundedCornerShape(14.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, if (errorMessage != null) ErrorRed.copy(alpha = 0.6f) else amoledBorder)
            ) {
                // Each edit lowercases the text, keeps the first 32 characters and clears any
                // error. Invalid characters stay in the field until cleanInput runs on submit.
                // While registering, the field is disabled, which is what stops onDone from
                // resubmitting, since that action has no isRegistering check of its own.
                androidx.compose.material3.OutlinedTextField(
                    value = subdomainInput,
                    onValueChange = {
                        subdomainInput = it.lowercase(Locale.ROOT).take(32)
                        errorMessage = null
                    },
                    enabled = !isRegistering,
                    isError = errorMessage != null,
                    placeholder = {
                        Text(
                            text = stringResource(R.string.cf_subdomain_dialog_input_hint),
                            fontSize = 12.sp,
                            color = Color.Gray.copy(alpha = 0.38f)
                        )
                    },
                    prefix = {
                        Text(
                            text = "https://",
                            fontSize = 13.sp,
                            color = Color.Gray
                        )
                    },
                    modifier = Modifier.fillMaxWidth().padding(end = 4.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        disabledBorderColor = Color.Transparent,
                        errorBorderColor = Color.Transparent
                    ),
                    textStyle = androidx.compose.ui.text.TextStyle(
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                        fontSize = 13.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Ascii,
                        imeAction = androidx.compose.ui.text.input.ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { submitRegistration() }
                    ),
                    singleLine = true
                )
            }

            // Suffix domain card display
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.Transparent,
                shape = RoundedCornerShape(14.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, amoledBorder)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Previews the raw field text, not the cleaned value, and falls back to the
                    // hint in gray when the field is empty.
                    Text(
                        text = subdomainInput.ifEmpty { stringResource(R.string.cf_subdomain_dialog_input_hint) },
                        style = androidx.compose.ui.text.TextStyle(
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            fontSize = 13.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                            color = if (subdomainInput.isEmpty()) Color.Gray.copy(alpha = 0.38f) else MaterialTheme.colorScheme.onSurface
                        ),
                        modifier = Modifier.weight(1f)
                    )
                    Text(
                        text = ".workers.dev",
                        style = androidx.compose.ui.text.TextStyle(
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            fontSize = 13.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                            color = CloudflareOrange
                        )
                    )
                }
            }

            // Action Buttons (standard 14dp rounded orange)
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .springPress {
                            // Guards against a second submission while the first request is still
                            // in flight.
                            if (!isRegistering) {
                                submitRegistration()
                            }
                        },
                    color = CloudflareOrange.copy(alpha = 0.16f),
                    shape = RoundedCornerShape(14.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, CloudflareOrange.copy(alpha = 0.65f))
                ) {
                    Box(contentAlignment = androidx.compose.ui.Alignment.Center) {
                        // While the request runs, the label is replaced by a small spinner and the
                        // registering text, keeping the button at its fixed 48dp height.
                        if (isRegistering) {
                            Row(
                                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(15.dp),
                                    color = CloudflareOrange,
                                    strokeWidth = 2.dp
                                )
                                Text(
                                    text = stringResource(R.string.cf_subdomain_dialog_registering),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = CloudflareOrange,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Black
                                )
                            }
                        } else {
                            Text(
                                text = stringResource(R.string.cf_subdomain_dialog_submit),
                                style = MaterialTheme.typography.bodyMedium,
                                color = CloudflareOrange,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Black
                            )
                        }
                    }
                }

                // Cancel is a no-op during registration, matching the header close button and
                // sheet dismissal.
                TextButton(
                    onClick = { if (!isRegistering) onDismiss() },
                    modifier = Modifier.fillMaxWidth().height(36.dp)
                ) {
                    Text(
                        text = stringResource(R.string.cf_subdomain_dialog_cancel),
                        color = Color.Gray,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}
