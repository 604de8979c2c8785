package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.AppIconManager
import com.dornelio.tgproxy.service.AppIconPreset
import com.dornelio.tgproxy.ui.theme.LocalCardShape
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * The launcher icon picker: a tap marks an icon as pending, the notice below applies it after a
 * confirmation (AppIconManager switches the enabled launcher alias) or resets to the active one.
 */
@Composable
fun SettingsAppIconCard(accentColor: Color) {
    val context = LocalContext.current
    val prefs = DornelioApplication.instance.prefsManager
    val active = remember { mutableStateOf(AppIconManager.resolveActiveIcon(context, prefs.appIconId)) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val showConfirmSheet = remember { mutableStateOf<Boolean?>(false) }
    val cardShape = LocalCardShape.current
    Column(
        modifier = Modifier.fillMaxWidth().clip(cardShape).border(1.dp, amoledBorder, cardShape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.settings_customization_app_icon_title), color = textWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        AppIconPreset.entries.forEach { preset ->
            val chosen = (selectedId.value ?: active.value.id) == preset.id
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .border(1.dp, if (chosen) accentColor else amoledBorder, RoundedCornerShape(12.dp))
                    .springPress({ HapticHelper.performSoftTick(context); selectedId.value = preset.id })
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Image(painterResource(preset.mipmapRes), contentDescription = null, modifier = Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)))
                Column {
                    Text(stringResource(preset.titleRes), color = if (chosen) accentColor else textWhite, fontSize = 13.sp)
                    Text(stringResource(preset.subtitleRes), color = textMuted, fontSize = 11.sp)
                }
            }
        }
        AnimatedVisibility(visible = selectedId.value != null && selectedId.value != active.value.id) {
            with(AppIconVisibilityContent(accentColor, context, active.value, selectedId, showConfirmSheet)) { Content() }
        }
    }
    if (showConfirmSheet.value == true) {
        AlertDialog(
            onDismissRequest = { showConfirmSheet.value = false },
            text = { Text(stringResource(R.string.settings_customization_app_icon_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    AppIconManager.applyAppIcon(context, AppIconPreset.fromStorageKey(selectedId.value), prefs)
                    active.value = AppIconManager.resolveActiveIcon(context, prefs.appIconId)
                    selectedId.value = null
                    showConfirmSheet.value = false
                }) { Text(stringResource(R.string.settings_customization_app_icon_apply)) }
            },
            dismissButton = { TextButton(onClick = { showConfirmSheet.value = false }) { Text(stringResource(R.string.button_cancel)) } },
        )
    }
}

@Composable
internal fun AppIconResetButtonContent() =
    Text(stringResource(R.string.settings_customization_app_icon_reset), color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(10.dp))

@Composable
internal fun AppIconApplyButtonContent() =
    Text(stringResource(R.string.settings_customization_app_icon_apply), color = textWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(10.dp))
