/*
 * Shows a small muted paragraph describing the theme accent mode held in the given State, with one
 * string resource chosen per mode. The mode is read through State.value during composition, so a
 * change to that state recomposes the text with the matching description.
 */
package com.dornelio.tgproxy.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.ThemeAccentMode
import com.dornelio.tgproxy.ui.theme.textMuted

@Composable
fun SettingsThemeAccentDescription(
    currentMode: State<ThemeAccentMode>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The when has no else branch, so it must cover every ThemeAccentMode value for this to
        // compile.
        val descText = when (currentMode.value) {
            ThemeAccentMode.PROTOCOL_DEFAULT ->
                stringResource(R.string.settings_theme_desc_protocol)
            ThemeAccentMode.STEALTH -> stringResource(R.string.settings_theme_desc_stealth)
            ThemeAccentMode.PRESET -> stringResource(R.string.settings_theme_desc_preset)
            // The Monet text depends on the running OS: API 31 (Android 12, VERSION_CODES.S) and
            // above gets the normal description, and older devices get the unsupported one.
            ThemeAccentMode.MONET -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                stringResource(R.string.settings_theme_desc_monet)
            else
                stringResource(R.string.settings_theme_desc_monet_unsupported)
            ThemeAccentMode.CUSTOM ->
                stringResource(R.string.settings_theme_desc_custom)
        }
        Text(
            descText,
            color = textMuted,
            fontSize = 11.5.sp,
            lineHeight = 15.sp,
        )
    }
}
