/*
 * Lets the user choose which launcher-visible apps take part in split tunnelling. On first
 * composition the installed app list is built off the main thread, and a spinner is shown until it
 * arrives. The search field filters that list on every recomposition. Checkbox changes only edit a
 * local working set; that set reaches onSave only when OK is pressed. Cancel and dismissing the
 * dialog pass nothing back.
 */
package com.dornelio.tgproxy.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Выбор приложений для раздельного туннелирования (приложения с иконкой в лаунчере). */
@Composable
fun SplitTunnelAppsDialog(
    colors: ProtocolColors,
    currentSet: Set<String>,
    onSave: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // These states are remembered without keys, so they last for the dialog's lifetime in the
    // composition.
    val installedApps = remember { mutableStateOf<List<InstalledAppItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    // The working selection is seeded once from currentSet. If currentSet changes while the dialog
    // is open, the checkboxes do not follow it.
    val currentSelection = remember { mutableStateOf(currentSet) }
    val query = remember { mutableStateOf("") }
    // The Unit key makes the app query run only once per entry into the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // The launcher query and the loading of labels and icons run on the IO dispatcher, keeping
        // package-manager work off the UI thread.
        val list = withContext(Dispatchers.IO) {
            val pm = context.packageManager
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // An app with several launcher activities would appear once per activity, so
            // distinctBy keeps one entry per package. This app's own package is removed from the
            // list.
            pm.queryIntentActivities(launcher, 0)
                .map { it.activityInfo.applicationInfo }
                .distinctBy { it.packageName }
                .filter { it.packageName != context.packageName }
                .map { InstalledAppItem(it.packageName, pm.getApplicationLabel(it).toString(), it.loadIcon(pm)) }
                .sortedWith(InstalledAppLabelComparator())
        }
        loadSplitTunnelApps(list, installedApps, isLoading)
    }
    // The list is filtered on every recomposition. A blank query shows every app; otherwise the
    // label or package name must contain the query, ignoring case. For example, "TELE" matches a
    // label of "Telegram".
    val filteredApps = installedApps.value.filter {
        query.value.isBlank() || it.label.contains(query.value, true) || it.packageName.contains(query.value, true)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.split_tunnel_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = query.value, onValueChange = { query.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // The spinner stays until isLoading turns false, so the list never shows as empty
                // while apps are still loading.
                if (isLoading.value) {
                    CircularProgressIndicator(color = colors.primary)
                } else {
                    val itemContent = SplitTunnelAppItemContent(filteredApps, colors, currentSelection, haptic)
                    // The list is capped at 360dp high so a long app list scrolls inside the
                    // dialog instead of stretching it.
                    LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        items(filteredApps.size) { index -> with(itemContent) { invoke(index) } }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(currentSelection.value) }) { Text(stringResource(android.R.string.ok), color = colors.primary) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

/** Строка приложения: название, пакет и отметка. */
@Composable
internal fun SplitTunnelAppRowContent(
    app: InstalledAppItem,
    checked: Boolean,
    vpnColors: ProtocolColors,
    haptic: HapticFeedback,
    currentSelection: MutableState<Set<String>>,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(app.label, color = textWhite, fontSize = 13.sp)
            Text(app.packageName, color = textMuted, fontSize = 10.5.sp)
        }
        Checkbox(
            checked = checked,
            onCheckedChange = { on ->
                haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
                currentSelection.value = if (on) currentSelection.value + app.packageName else currentSelection.value - app.packageName
            },
            colors = CheckboxDefaults.colors(checkedColor = vpnColors.primary),
        )
    }
}
