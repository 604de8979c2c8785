/*
 * Lets the user enter their own Cloudflare worker domain and save it. CustomDomainSection draws a
 * header that toggles the form and, while expanded, shows CustomWorkerForm. The section keeps no
 * state of its own: it passes ForwardingState values, built from the caller's input and error and
 * their change callbacks, where the form expects MutableState. On OK the form normalizes the text
 * with WorkerDomainNormalizer and rejects a blank result. Otherwise it adds the worker through
 * prefsManager, makes it active and saves the config before calling onCustomWorkerSaved. Any error
 * goes back through the same error state, and both editing the field and toggling the header clear
 * it.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textMuted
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
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.WorkerDomainNormalizer
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Declared on AnimatedVisibilityScope, so it can only be called inside animated-visibility
 * content.
 */
@Composable
internal fun AnimatedVisibilityScope.CustomWorkerForm(
    keyboard: SoftwareKeyboardController?,
    customDomainInputState: MutableState<String>,
    inputErrorState: MutableState<String?>,
    context: Context,
    app: DornelioApplication,
    haptic: HapticFeedback,
    onCustomWorkerSaved: (String) -> Unit,
) {
    // The value and error live in state the caller owns, so they survive recomposition of this
    // form.
    var customDomainInput by customDomainInputState
    // A non-null value does two jobs: it turns the field red through isError and supplies the
    // message shown under the field.
    var inputError by inputErrorState
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each keystroke clears the error, so a message from the last OK press never stays next to
        // edited text. The Done key only hides the keyboard; it does not submit, so saving always
        // goes through the OK surface.
        OutlinedTextField(
            value = customDomainInput,
            onValueChange = {
                customDomainInput = it
                inputError = null
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(
                color = textWhite,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            ),
            placeholder = {
                Text(
                    "worker.example",
                    color = textWhite.copy(alpha = 0.4f),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            },
            isError = inputError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { keyboard?.hide() }),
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

        // The `?: ""` below is needed because inputError is a delegated var, so Kotlin cannot
        // smart-cast it to non-null after this check.
        if (inputError != null) {
            Text(
                text = inputError ?: "",
                color = Color(0xFFEF4444),
                fontSize = 11.sp,
            )
        }

        // This surface is the form's OK button, and springPress receives the whole save handler.
        // The same 10dp rounded shape is passed to clip and to Surface, so the press area matches
        // the drawn outline.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(10.dp))
                .springPress({
                    // Normalizes the entered domain, stores it as a custom worker and makes it active
                    val formRes = WorkerDomainNormalizer.normalizeForm("", customDomainInput)
                    // The normalizer may return a blank domain. In that case the generic invalid
                    // message is shown and nothing is stored or activated.
                    val cleanDomain = formRes.normalizedDomain
                    if (cleanDomain.isBlank()) {
                        inputError = context.getString(R.string.socks5_cf_auth_custom_invalid)
                        return@springPress
                    }
                    // A blank normalized name falls back to a fixed default label, so a worker is
                    // never stored without a name. The domain stored is the normalized one, not
                    // the raw input.
                    val addRes = app.prefsManager.addCustomWorker(
                        formRes.normalizedName.ifBlank { "Мой воркер" },
                        cleanDomain,
                        true,
                    )
                    if (addRes.isSuccess) {
                        // The worker is made active only when the success result carries a value.
                        // The config below is updated and saved even when it does not.
                        val created = addRes.getOrNull()
                        if (created != null) {
                            // markAutoSelected is passed as true, so this choice is recorded the
                            // same way as an automatic selection.
                            app.prefsManager.setActiveWorkerId(created.id, markAutoSelected = true)
                        }
                        // Both config fields are set before saveConfig, so both reach storage in
                        // one write. Setting them after the save would leave them only in memory.
                        app.config.customCfDomain = cleanDomain
                        app.config.useDefaultWorkerSocks5 = false
                        // A single save after both assignments writes the whole in-memory config
                        // at once.
                        app.prefsManager.saveConfig(app.config)
                        // The long-press haptic fires only on the success path; a failure gives no
                        // haptic feedback.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        // The callback runs only after the config is saved, with the domain as
                        // stored rather than the raw input.
                        onCustomWorkerSaved(cleanDomain)
                    } else {
                        // The failure's own message is shown first. The generic string is used
                        // only when that message is null.
                        inputError = addRes.exceptionOrNull()?.message
                            ?: context.getString(R.string.socks5_cf_auth_custom_invalid)
                    }
                }),
            shape = RoundedCornerShape(10.dp),
            color = CloudflareOrange.copy(alpha = 0.15f),
            border = BorderStroke(1.dp, CloudflareOrange.copy(alpha = 0.6f)),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The label is a literal "OK", not a string resource, so it is the same in every
                // locale.
                Text("OK", color = CloudflareOrange, fontSize = 13.sp)
            }
        }
    }
}

/**
 * The custom-domain section of [Socks5CloudflareAuthDialog]: a header that folds the form open and
 * shut (clearing the error), and [CustomWorkerForm] below it while open.
 */
@Composable
internal fun CustomDomainSection(
    isCustomInputExpanded: Boolean,
    onCustomInputExpandedChange: (Boolean) -> Unit,
    inputError: String?,
    onInputErrorChange: (String?) -> Unit,
    keyboard: SoftwareKeyboardController?,
    customDomainInput: String,
    onCustomDomainInputChange: (String) -> Unit,
    context: Context,
    app: DornelioApplication,
    haptic: HapticFeedback,
    onCustomWorkerSaved: (String) -> Unit,
) {
    // The section itself has no click handling; the header row toggles the form and the form below
    // handles saving.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Remembering the interaction source keeps it the same across recompositions. With
        // indication = null the header row shows no ripple when tapped.
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = interactionSource, indication = null) {
                    // Expansion and the error are both changed by one tap, so a closed form
                    // reopens with no leftover error message.
                    onCustomInputExpandedChange(!isCustomInputExpanded)
                    onInputErrorChange(null)
                },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.socks5_cf_auth_btn_custom),
                    color = textWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = stringResource(R.string.socks5_cf_auth_custom_hint),
                    color = textMuted,
                    fontSize = 11.sp
                )
            }
            // The arrow points up while the form is open and down while it is closed, following
            // isCustomInputExpanded.
            DornelioIcon(
                if (isCustomInputExpanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down,
                modifier = Modifier.size(16.dp),
                contentDescription = null,
                tint = textMuted
            )
        }
        // The form expands and fades in on open and shrinks and fades out on close. Its
        // AnimatedVisibilityScope receiver is what lets CustomWorkerForm be called inside this
        // block.
        AnimatedVisibility(
            visible = isCustomInputExpanded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            CustomWorkerForm(
                keyboard = keyboard,
                customDomainInputState = ForwardingState(customDomainInput, onCustomDomainInputChange),
                inputErrorState = ForwardingState(inputError, onInputErrorChange),
                context = context,
                app = app,
                haptic = haptic,
                onCustomWorkerSaved = onCustomWorkerSaved,
            )
        }
    }
}
