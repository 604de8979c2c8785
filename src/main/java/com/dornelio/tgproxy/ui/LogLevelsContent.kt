/*
 * Renders a settings panel of switches for log levels, each reflecting a Boolean State supplied by
 * the caller and writing changes through PreferencesManager. Four levels map to three rows: debug
 * and info each have their own switch, while warn and error share one. The shared switch shows on
 * when either level is enabled and writes the same value to both. For example, with warn off and
 * error on, the shared switch shows on, and turning it off stores false for both levels. Rows hold
 * no local state, so a switch flips only after the caller's State updates.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.LogLevel
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * The level States are not adjacent in this constructor, so positional callers must follow this
 * exact parameter order.
 */
internal class LogLevelsContent(
    private val activeProtoColor: Color,
    private val isDebugEnabled: State<Boolean>,
    private val context: Context,
    private val prefsManager: PreferencesManager,
    private val isInfoEnabled: State<Boolean>,
    private val isWarnEnabled: State<Boolean>,
    private val isErrorEnabled: State<Boolean>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.logs_settings_levels_title),
                color = textWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )

            // Debug uses a fixed light blue instead of activeProtoColor and is the only row here
            // with a description.
            LogOptionRow(
                title = stringResource(R.string.logs_settings_level_debug),
                description = stringResource(R.string.logs_settings_level_debug_desc),
                checked = isDebugEnabled.value,
                color = Color(0xFF64B5F6),
                onCheckedChange = {
                    com.dornelio.tgproxy.ui.HapticHelper.performTapClick(context)
                    prefsManager.setLogLevelEnabled(LogLevel.DEBUG, it)
                }
            )
            // Info is the only level row colored with activeProtoColor. Like the others, its
            // callback plays the haptic click before storing the value.
            LogOptionRow(
                title = stringResource(R.string.logs_settings_level_info),
                description = null,
                checked = isInfoEnabled.value,
                color = activeProtoColor,
                onCheckedChange = {
                    com.dornelio.tgproxy.ui.HapticHelper.performTapClick(context)
                    prefsManager.setLogLevelEnabled(LogLevel.INFO, it)
                }
            )
            // Warn and error share a single toggle
            LogOptionRow(
                title = stringResource(R.string.logs_settings_level_warn) + " · " + stringResource(R.string.logs_settings_level_error),
                description = null,
                checked = isWarnEnabled.value || isErrorEnabled.value,
                color = Color(0xFFEF4444),
                onCheckedChange = {
                    com.dornelio.tgproxy.ui.HapticHelper.performTapClick(context)
                    prefsManager.setLogLevelEnabled(LogLevel.WARN, it)
                    prefsManager.setLogLevelEnabled(LogLevel.ERROR, it)
                }
            )
        }
    }
}
