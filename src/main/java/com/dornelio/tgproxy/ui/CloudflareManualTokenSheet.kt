/*
 * Shows a bottom sheet where the user types or pastes a Cloudflare API token, checks it over the
 * network, and on success stores the session and reports it to the caller. All state lives in
 * remembered mutable values inside the composable. The local functions handlePaste, submitToken
 * and handleDismiss change that state, and the UI below reads it to show errors, an account picker
 * and a progress label. submitToken runs its calls in order inside a coroutine: verifyToken, then
 * getAccounts, then getSubdomain, then saveCloudflareSession. If the token sees more than one
 * account, the first submit only fills the picker, and a second submit saves the chosen account.
 */
package com.dornelio.tgproxy.ui

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.service.cloudflare.CloudflareAccount
import com.dornelio.tgproxy.service.cloudflare.CloudflareApiClient
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.fadingEdges
import com.dornelio.tgproxy.ui.theme.springPress
import kotlinx.coroutines.launch

/**
 * Opaque ARGB accent colour. It is internal, so other files in the module can use it. Here it is
 * used for focus colours, the paste row, the picker, the link row and the submit button.
 */
internal val CfOrange = Color(0xFFF38020)

/**
 * onTokenSaved receives the trimmed token, the account id, the account name and a subdomain that
 * may be empty. On success the sheet calls onTokenSaved and then onDismiss, in that order, so the
 * caller should not close the sheet a second time in both.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudflareManualTokenSheet(
    prefs: PreferencesManager,
    onDismiss: () -> Unit,
    onTokenSaved: (token: String, accountId: String, accountLabel: String, subdomain: String) -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The scope is tied to this composition. If the sheet leaves composition while a request is
    // running, the coroutine is cancelled, and nothing is saved or reported.
    val scope = rememberCoroutineScope()

    // These values use remember, not rememberSaveable. They survive recomposition, but they are
    // lost if the activity is recreated, for example on rotation.
    val tokenInput = remember { mutableStateOf("") }
    // Acts as the busy flag for the whole sheet. It blocks re-entry into submitToken, blocks
    // dismissal, disables the text field and switches the button to a spinner. Each branch of the
    // submit coroutine sets it back to false.
    val isVerifying = remember { mutableStateOf(false) }
    // Null means there is no error. A non-null value turns the input border red, marks the field
    // as an error and shows the red message row.
    val verificationError = remember { mutableStateOf<String?>(null) }
    // Filled only when a submit finds more than one account. Any edit or paste of the token clears
    // it, which hides the picker again.
    val discoveredAccounts = remember { mutableStateOf<List<CloudflareAccount>>(emptyList()) }
    // Null means no account has been chosen yet. This is the value that sends submitToken either
    // to the show-picker branch or to the save branch.
    val selectedAccountId = remember { mutableStateOf<String?>(null) }
    val showExternalLinkConfirm = remember { mutableStateOf(false) }

    // The confirmation dialog is composed on top of the sheet only while the flag is true.
    // Dismissing it clears the flag.
    if (showExternalLinkConfirm.value) {
        ExternalLinkConfirmDialog(
            url = "https://dash.cloudflare.com/profile/api-tokens",
            onDismiss = { showExternalLinkConfirm.value = false },
        )
    }

    // Every close path goes through here: the sheet dismiss request, the header close button and
    // the Cancel button. While verification runs, close requests are ignored, so the sheet stays
    // open until the coroutine finishes.
    fun handleDismiss() {
        if (!isVerifying.value) onDismiss()
    }

    // Reads the text of the first item of the primary clip and trims it. The chain is null-aware
    // at every step, so a missing clipboard service, an empty clipboard or a non-text item all end
    // up as null and show the toast. Non-blank text replaces the field and resets the error and
    // the picker, the same way a manual edit does.
    fun handlePaste() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        val clipManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip = clipManager?.primaryClip
            ?.getItemAt(0)?.text?.toString()?.trim()
        if (!clip.isNullOrBlank()) {
            tokenInput.value = clip
            verificationError.value = null
            discoveredAccounts.value = emptyList()
            selectedAccountId.value = null
        } else {
            Toast.makeText(context, "Буфер обмена пуст", Toast.LENGTH_SHORT).show()
        }
    }

    // This can be called from the submit button and from the keyboard's Done action. It does
    // nothing while a request is already in flight.
    fun submitToken() {
        if (isVerifying.value) return
        // The trimmed token is used for every API call and is what gets saved. The field itself
        // keeps the text exactly as typed.
        val cleanToken = tokenInput.value.trim()
        // An empty or whitespace-only input fails locally with an error and haptic feedback, and
        // no network call is made.
        if (cleanToken.isBlank()) {
            verificationError.value = "Введите или вставьте API токен"
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            return
        }
        keyboard?.hide()
        // The flag is set before the coroutine is launched, so a second tap in the same frame
        // returns at the guard above.
        isVerifying.value = true
        verificationError.value = null
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)

        scope.launch {
            // verifyToken returns a Result, and only its failure state and exception message are
            // checked here. A successful value is not read.
            val verifyResult = CloudflareApiClient.verifyToken(cleanToken)
            if (verifyResult.isFailure) {
                isVerifying.value = false
                val msg = verifyResult.exceptionOrNull()?.message ?: ""
                // Picks the error text from the failure message. A message containing "401", or
                // one that isAuthError accepts, gets the invalid-or-revoked text. Any other
                // non-blank message is shown as it is. A null or empty message falls back to a
                // generic text. For example, "HTTP 401" maps to the revoked-token text.
                verificationError.value = when {
                    msg.contains("401") || CloudflareApiClient.isAuthError(msg) ->
                        "Токен недействителен или отозван в панели Cloudflare"
                    msg.isNotBlank() -> msg
                    else -> "Ошибка проверки токена"
                }
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                return@launch
            }

            // A failed account lookup becomes an empty list. So a network error at this step is
            // reported with the same no-accounts message as a token with no account access.
            val accounts = CloudflareApiClient
                .getAccounts(cleanToken)
                .getOrNull()
                ?: emptyList()

            when {
                accounts.isEmpty() -> {
                    isVerifying.value = false
                    verificationError.value =
                        "У токена нет доступа ни к одному аккаунту. Проверьте права Account: Read."
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }

                // Several accounts: show the picker and wait for the next submit
                accounts.size > 1 && selectedAccountId.value == null -> {
                    // The first account is preselected so the picker always has a choice. The next
                    // submit finds selectedAccountId non-null and reaches the save branch, and it
                    // calls verifyToken and getAccounts again first. Example: the accounts are A
                    // and B, so the first submit selects A; the user taps B, and the second submit
                    // saves B.
                    discoveredAccounts.value = accounts
                    selectedAccountId.value = accounts.first().id
                    isVerifying.value = false
                }

                else -> {
                    // With a single account, selectedAccountId is null, so the fallback picks that
                    // only account. If the chosen id is missing from the freshly fetched list, the
                    // first account is used instead.
                    val acc = accounts.firstOrNull { it.id == selectedAccountId.value }
                        ?: accounts.first()
                    val accountId = acc.id
                    val accountLabel = acc.name

                    // The subdomain stays empty when the account id is empty or when getSubdomain
                    // fails. The session is saved in either case.
                    var subdomain = ""
                    if (accountId.isNotEmpty()) {
                        val sub = CloudflareApiClient
                            .getSubdomain(cleanToken, accountId)
                            .getOrNull()
                        if (sub != null) subdomain = sub
                    }

                    // The session is written before onTokenSaved runs, so the caller can read it
                    // back from prefs inside the callback.
                    prefs.saveCloudflareSession(
                        cleanToken,
                        null,
                        accountId,
                        accountLabel,
                        subdomain,
                    )
                    // The busy flag is cleared before the dismiss that follows. This ends the
                    // running state before the sheet closes.
                    isVerifying.value = false
                    Toast.makeText(
                        context,
                        context.getString(R.string.cf_deploy_token_saved),
                        Toast.LENGTH_SHORT,
                    ).show()
                    onTokenSaved(cleanToken, accountId, accountLabel, subdomain)
                    // Calls onDismiss directly rather than through handleDismiss, so the sheet
                    // closes without going through the busy check.
                    onDismiss()
                }
            }
        }
    }

    // maxTabletWidth limits the sheet to 480 dp. The dismiss request goes through handleDismiss,
    // so it has no effect while a request is running.
    DornelioModalBottomSheet(
        onDismissRequest = ::handleDismiss,
        maxTabletWidth = 480.dp,
    ) {
        val sheetScroll = rememberScrollState()
        // Padding is placed after verticalScroll, so the 20 dp side insets belong to the scrolling
        // content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fadingEdges(top = 16.dp, bottom = 24.dp)
                .verticalScroll(sheetScroll)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            DornelioBottomSheetHeader(
                stringResource(R.string.cf_deploy_token_dialog_title),
                onClose = ::handleDismiss,
                subtitle = "Авторизация через персональный API токен",
            )

            // The card border turns red whenever verificationError is non-null, matching the error
            // row below it.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.Transparent,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(
                    1.dp,
                    if (verificationError.value != null)
                        Color(0xFFEF4444).copy(alpha = 0.6f) else amoledBorder,
                ),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Any change to the text clears the error, the found accounts and the
                    // selection. This means an earlier account list cannot be reused with a
                    // different token. The field is disabled while verifying, so the token cannot
                    // change mid-request.
                    OutlinedTextField(
                        value = tokenInput.value,
                        onValueChange = { v ->
                            tokenInput.value = v
                            verificationError.value = null
                            discoveredAccounts.value = emptyList()
                            selectedAccountId.value = null
                        },
                        label = { Text("API Token") },
                        placeholder = { Text("cf_xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx") },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 3,
                        singleLine = false,
                        isError = verificationError.value != null,
                        shape = RoundedCornerShape(12.dp),
                        enabled = !isVerifying.value,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submitToken() }),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = CfOrange,
                            focusedLabelColor = CfOrange,
                            cursorColor = CfOrange,
                        ),
                    )

                    // Same effect as a manual edit, but the text comes from the clipboard. If the
                    // clipboard has no text, a toast is shown and the field is left as it was.
                    Row(
                        Modifier
                            .springPress(
                                onClick = { handlePaste() },
                            )
                            .clip(RoundedCornerShape(12.dp))
                            .background(CfOrange.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                            .border(1.dp, CfOrange.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(Icons.Default.ContentPaste, null, tint = CfOrange, modifier = Modifier.size(18.dp))
                        Text("Вставить из буфера", color = CfOrange, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    }
                }
            }

            // The `?: ""` below only satisfies the type. Inside this branch the value is already
            // known to be non-null.
            if (verificationError.value != null) {
                Surface(
                    color = Color.Transparent,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, Color(0xFFEF4444).copy(alpha = 0.5f)),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(
                            Icons.Default.ErrorOutline,
                            contentDescription = null,
                            tint = Color(0xFFEF4444),
                            modifier = Modifier.size(16.dp),
                        )
                        Text(
                            verificationError.value ?: "",
                            color = Color(0xFFEF4444),
                            fontSize = 12.sp,
                            softWrap = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            // Visible only when more than one account was found. That is the only case in which
            // discoveredAccounts is filled, so it matches the picker branch in submitToken.
            AnimatedVisibility(
                visible = discoveredAccounts.value.size > 1,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, amoledBorder),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            "Несколько аккаунтов — выберите деплоймент",
                            fontSize = 12.sp,
                            color = CfOrange,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Tapping a row only changes selectedAccountId. Saving still needs another
                        // press of the submit button.
                        discoveredAccounts.value.forEach { acc ->
                            val selected = acc.id == selectedAccountId.value
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .springPress(
                                        onClick = {
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                            selectedAccountId.value = acc.id
                                        }
                                    )
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(
                                        color = if (selected)
                                            CfOrange.copy(alpha = 0.14f)
                                        else
                                            CfOrange.copy(alpha = 0.04f),
                                        shape = RoundedCornerShape(12.dp),
                                    )
                                    .then(
                                        if (selected) Modifier.border(
                                            1.dp,
                                            CfOrange.copy(alpha = 0.55f),
                                            RoundedCornerShape(12.dp),
                                        ) else Modifier
                                    )
                                    .padding(horizontal = 14.dp, vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Accounts with an empty name are shown by their id, so every row
                                // has a label.
                                Text(
                                    acc.name.ifEmpty { acc.id },
                                    fontSize = 13.sp,
                                    color = if (selected) Color.White else CfOrange.copy(alpha = 0.85f),
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                )
                                // An unselected row draws an empty 18 dp circle, the same size as
                                // the check icon, so rows keep the same layout when the selection
                                // changes.
                                if (selected) {
                                    Icon(
                                        Icons.Default.CheckCircle,
                                        contentDescription = null,
                                        tint = CfOrange,
                                        modifier = Modifier.size(18.dp),
                                    )
                                } else {
                                    Box(
                                        Modifier
                                            .size(18.dp)
                                            .border(1.5.dp, amoledBorder, CircleShape)
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // This permission list is informational only. The code does not check these scopes.
            // The only permission-related message it produces is the no-accounts error.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, amoledBorder),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        "Нужны права:",
                        fontSize = 12.sp,
                        color = CfOrange,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    listOf(
                        "• Account → Workers Scripts → Edit",
                        "• Account → Workers KV Storage → Edit",
                        "• Account → Email Routing → Edit",
                        "• Zone → Workers Routes → Edit",
                        "• Zone → Settings → Read (black cloud mode)",
                    ).forEach { row ->
                        Text(row, fontSize = 12.sp, color = CfOrange.copy(alpha = 0.7f))
                    }
                }
            }

            // Tapping this row opens the confirmation dialog, which receives the token page URL,
            // instead of opening that address directly.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, amoledBorder),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .springPress(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            showExternalLinkConfirm.value = true
                        },
                    ),
            ) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, null, tint = CfOrange, modifier = Modifier.size(18.dp))
                    Text("Создать токен в Cloudflare", color = CfOrange, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                }
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            ) {
                // The highlight is only visual: active when there is input and no request running.
                // The click is not gated here; submitToken ignores it while a request is running.
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = if (tokenInput.value.isNotBlank() && !isVerifying.value)
                        CfOrange.copy(alpha = 0.18f)
                    else Color.Transparent,
                    border = BorderStroke(
                        1.dp,
                        if (tokenInput.value.isNotBlank() && !isVerifying.value)
                            CfOrange.copy(alpha = 0.7f)
                        else amoledBorder,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .springPress(onClick = { submitToken() }),
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // While verifying, the button shows a spinner and a checking label.
                        // Otherwise it shows the save label.
                        when {
                            isVerifying.value -> {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(14.dp),
                                    strokeWidth = 2.dp,
                                    color = CfOrange,
                                )
                                Text(
                                    "Проверка...",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = CfOrange,
                                )
                            }

                            else -> {
                                // This branch only runs when no request is in flight, so the label
                                // colour depends only on whether the input is blank.
                                Text(
                                    "Сохранить и продолжить →",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = if (tokenInput.value.isNotBlank())
                                        CfOrange
                                    else
                                        MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }

                // Goes through handleDismiss, so Cancel does nothing while verification is
                // running.
                TextButton(
                    onClick = ::handleDismiss,
                    modifier = Modifier.fillMaxWidth().height(36.dp),
                ) {
                    Text(
                        "Отмена",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
