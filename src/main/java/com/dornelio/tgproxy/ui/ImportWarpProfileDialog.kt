/*
 * A dialog that turns pasted or file-loaded text into a WARP profile or a license key. The text,
 * the custom name and the error message live in remembered state; the parser reruns whenever the
 * text changes, and its result also supplies the default name shown as placeholder. Nothing is
 * stored until the confirm button: a parse error is shown in place, a lone license key goes to
 * onImportWarpKey, and a full profile is saved through the application's WarpProfileManager before
 * onSave is called and the dialog closes.
 */
package com.dornelio.tgproxy.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.WarpImportResult
import com.dornelio.tgproxy.core.WarpProfile
import com.dornelio.tgproxy.core.WarpProfileParser
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Импорт профиля WARP: текст (.conf, Clash YAML, Cloudflare JSON), файл или лицензионный ключ.
 * Разобранный профиль сохраняется в WarpProfileManager; ошибка разбора показывается в диалоге.
 */
@Composable
fun ImportWarpProfileDialog(
    onDismiss: () -> Unit,
    onSave: (WarpProfile) -> Unit,
    onImportWarpKey: (String) -> Unit,
) {
    val context = LocalContext.current
    val text = remember { mutableStateOf("") }
    val customProfileName = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // OpenDocument gives a null uri when the picker is cancelled, and the text is then left as it
    // was.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            runCatching {
                // If the resolver returns no stream the chain yields null and orEmpty turns it
                // into an empty text; use closes the reader even when reading throws.
                context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }.orEmpty()
            }.onSuccess {
                text.value = it
                error.value = null
            }.onFailure {
                // localizedMessage may be null, so the exception's toString is the fallback; the
                // text box keeps its previous content.
                error.value = it.localizedMessage ?: it.toString()
            }
        }
    }
    // Keyed on the text, so parsing runs again only when the text changes, not on every
    // recomposition such as typing in the name field.
    val parsed = remember(text.value) { WarpProfileParser.parse(text.value) }
    // For a successful parse the placeholder is at most the first 35 characters of the summary, so
    // a 50-character summary is cut to 35; any other result falls back to WARP.
    val defaultPlaceholder = (parsed as? WarpImportResult.Success)?.summary?.take(35) ?: "WARP"

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.import_warp_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BasicTextField(
                    value = customProfileName.value,
                    onValueChange = { customProfileName.value = it },
                    singleLine = true,
                    textStyle = TextStyle(color = textWhite, fontSize = 12.5.sp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, amoledBorder, RoundedCornerShape(10.dp))
                        .padding(10.dp),
                    decorationBox = { inner -> ImportWarpProfileInnerTextField(defaultPlaceholder, customProfileName, inner) },
                )
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it; error.value = null },
                    placeholder = { Text(stringResource(R.string.import_warp_text_hint), color = textMuted, fontSize = 12.sp) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                )
                error.value?.let { Text(it, color = Color(0xFFFF5A5F), fontSize = 12.sp) }
                TextButton(onClick = { fileLauncher.launch(arrayOf("*/*")) }) {
                    Text(stringResource(R.string.import_warp_from_file))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                when (val result = parsed) {
                    is WarpImportResult.Error -> error.value = result.message
                    is WarpImportResult.LicenseKeyOnly -> {
                        // The key is handed to the caller and the dialog closes without saving
                        // anything here.
                        onImportWarpKey(result.licenseKey)
                        onDismiss()
                    }
                    is WarpImportResult.Success -> {
                        // A blank or whitespace-only name falls back to the placeholder, so a name
                        // of three spaces saves the profile under the summary prefix.
                        val name = customProfileName.value.trim().ifBlank { defaultPlaceholder }
                        DornelioApplication.instance.warpProfileManager
                            .saveImportedProfile(name, text.value, result.profile, result.type)
                        // The manager receives the raw text as well as the parsed profile, and the
                        // save happens before onSave runs.
                        onSave(result.profile)
                        Toast.makeText(context, context.getString(R.string.warp_profiles_imported_toast), Toast.LENGTH_SHORT).show()
                        onDismiss()
                    }
                }
            }) { Text(stringResource(R.string.import_warp_save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}
