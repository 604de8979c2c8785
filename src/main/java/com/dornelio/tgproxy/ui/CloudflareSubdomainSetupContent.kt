/*
 * Renders the subdomain entry form of the Cloudflare setup card, with all of its state hoisted
 * into caller-owned MutableState holders. The form writes only subdomainInput and validationError,
 * and only reads isSaving. The Random action and typed edits both replace the input and clear any
 * shown error. Pressing Done hands every holder and callback to submitRegistration, which decides
 * what becomes of the entry. While isSaving is true and the input is non-empty, a spinner sits in
 * the field's trailing slot.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the subdomain setup card: a label row with a "Random" action,
 * a single-line subdomain input and an inline validation error line.
 *
 * "Random" replaces the input with [generateRandomSubdomain] and clears the
 * error. Typed input is passed through [cleanInput] and accepted only up to
 * 32 characters. Done on the keyboard runs [submitRegistration].
 */
@Composable
fun CloudflareSubdomainSetupContent(
    haptic: HapticFeedback,
    subdomainInput: MutableState<String>,
    validationError: MutableState<String?>,
    keyboard: SoftwareKeyboardController?,
    app: DornelioApplication,
    context: Context,
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    onSubdomainConfigured: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The 10 dp spacing applies between composed children only, so the error row adds its gap only
    // when it is present.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ── Label row + randomize action ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // This label is plain text; only the sibling Random text reacts to taps.
            Text(
                stringResource(R.string.cf_subdomain_input_label),
                color = CloudflareOrange,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            // Modifier order matters here: clip comes before border and clickable so the ripple
            // stays inside the rounded shape, and padding comes after clickable so the padded area
            // is part of the touch target.
            Text(
                stringResource(R.string.cf_subdomain_btn_random),
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .border(1.dp, CloudflareOrange.copy(alpha = 0.40f), RoundedCornerShape(6.dp))
                    .clickable {
                        // Tapping Random always replaces whatever was typed, with no confirmation,
                        // because the write below overwrites the whole input.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        subdomainInput.value = generateRandomSubdomain()
                        // The error described the value that was just replaced, so it is dropped
                        // rather than left standing beside unrelated text.
                        validationError.value = null
                    }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = CloudflareOrangeDim,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // ── Subdomain input: monospace white text on a transparent container ──
        OutlinedTextField(
            value = subdomainInput.value,
            onValueChange = { raw ->
                val cleaned = cleanInput(raw)
                if (cleaned.length <= 32) {
                    // The field is controlled by subdomainInput, so it shows the cleaned text
                    // rather than the raw keystrokes. When the cleaned result is longer than 32
                    // characters, the whole edit is ignored. For example, pasting text that cleans
                    // to 33 characters leaves the previous value and the current error unchanged.
                    subdomainInput.value = cleaned
                    // Any accepted edit hides a previous error, so the message stays visible only
                    // until the user changes the text.
                    validationError.value = null
                }
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(
                color = textWhite,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace
            ),
            placeholder = {
                Text(stringResource(R.string.cf_subdomain_input_placeholder))
            },
            trailingIcon = {
                if (isSaving.value) SubdomainTrailingIcon(subdomainInput)
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions =
                KeyboardActions(
                    onDone = {
                    submitRegistration(
                        keyboard = keyboard,
                        app = app,
                        context = context,
                        haptic = haptic,
                        scope = scope,
                        validationError = validationError,
                        subdomainInput = subdomainInput,
                        isSaving = isSaving,
                        onSubdomainConfigured = onSubdomainConfigured,
                        onDismiss = onDismiss
                    )
                }
                ),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = CloudflareOrange,
                focusedBorderColor = CloudflareOrange,
                unfocusedBorderColor = amoledBorder
            )
        )

        // Inline error line under the input.
        if (validationError.value != null) {
            // This row is composed only while an error is set, so no space is kept for it
            // otherwise.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A null contentDescription marks the icon as decorative, so screen readers
                // announce only the message text beside it.
                DornelioIcon(
                    R.drawable.ic_stat_proxy_error,
                    modifier = Modifier.size(14.dp),
                    contentDescription = null,
                    tint = ErrorRed
                )
                // The elvis operator is needed because Kotlin cannot smart-cast MutableState.value
                // after the null check above. The empty fallback is not reached while that check
                // holds.
                Text(
                    validationError.value ?: "",
                    color = ErrorRed,
                    fontSize = 11.5.sp,
                    lineHeight = 15.sp
                )
            }
        }
    }
}

/**
 * Trailing indicator of the subdomain input, shown while saving and the input is non-empty.
 */
@Composable
private fun SubdomainTrailingIcon(subdomainInput: MutableState<String>) {
    // The caller checks isSaving; this checks only that the input is non-empty.
    if (subdomainInput.value.isNotEmpty()) {
        // Shown only when the caller's isSaving check and this non-empty check both pass, so
        // clearing the input while a save is running removes the spinner.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = CloudflareOrange
        )
    }
}
