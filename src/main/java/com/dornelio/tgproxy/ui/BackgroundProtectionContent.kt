/*
 * Renders the background-protection onboarding step as three toggle rows (CPU anti-freeze,
 * alarm-clock watchdog and traffic pulse) separated by thin border-colored dividers. Each row's
 * checked value is read from a State passed in by the caller, so a row shows a new value only once
 * that State reflects it. Every change handler follows the same order: set the field on the app
 * config, persist it with saveConfig, then push the change to the service or watchdog. When
 * appInstance is null, every handler does nothing.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.ProxyForegroundService
import com.dornelio.tgproxy.service.ProxyResurrectionManager
import com.dornelio.tgproxy.ui.theme.amoledBorder

/**
 * Onboarding 后台保护步骤的 3 个开关行，切换时直接写入配置并立即生效。
 */
@Composable
internal fun AnimatedVisibilityScope.BackgroundProtectionContent(
    isOemSupported: Boolean,
    isCpuAntiFreeze: State<Boolean>,
    appInstance: DornelioApplication?,
    isAlarmClockWatchdog: State<Boolean>,
    context: Context,
    isTrafficPulse: State<Boolean>,
) {
    // Children are stacked with 12 dp gaps and left-aligned, so each divider sits 12 dp from the
    // rows on either side.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶部分隔边线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(amoledBorder.copy(alpha = 0.55f))
        )

        // The recommended badge appears only when isOemSupported is true; otherwise badgeText is
        // null.
        OnboardingSurvivalToggleRow(
            iconRes = R.drawable.ic_cpu_antifreeze,
            title = stringResource(R.string.settings_cpu_antifreeze_title),
            description = stringResource(R.string.onboarding_bg_cpu_antifreeze_desc),
            badgeText = if (isOemSupported) stringResource(R.string.onboarding_bg_recommended_badge) else null,
            checked = isCpuAntiFreeze.value,
            onCheckedChange = { checked ->
                appInstance?.let { app ->
                    app.config.cpuAntiFreezeEnabled = checked
                    // Saved before the service is told, so the persisted value already matches
                    // what gets applied.
                    app.saveConfig()
                    ProxyForegroundService.applyCpuAntiFreezeDirectly(checked)
                }
            },
        )

        // Slightly fainter than the top divider, at 0.45 alpha versus 0.55.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(amoledBorder.copy(alpha = 0.45f))
        )

        OnboardingSurvivalToggleRow(
            iconRes = R.drawable.ic_watchdog_clock,
            title = stringResource(R.string.settings_watchdog_alarm_title),
            description = stringResource(R.string.onboarding_bg_watchdog_desc),
            badgeText = null,
            checked = isAlarmClockWatchdog.value,
            onCheckedChange = { checked ->
                appInstance?.let { app ->
                    app.config.alarmClockWatchdogEnabled = checked
                    app.saveConfig()
                    // 代理运行中时立即重新调度看门狗
                    if (app.prefsManager.isProxyActive) {
                        // The same call runs whether the switch was turned on or off, and it
                        // always runs after saveConfig.
                        ProxyResurrectionManager.startWatchdog(context)
                    }
                }
            },
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(amoledBorder.copy(alpha = 0.45f))
        )

        OnboardingSurvivalToggleRow(
            iconRes = R.drawable.ic_traffic_pulse,
            title = stringResource(R.string.settings_traffic_pulse_title),
            description = stringResource(R.string.onboarding_bg_traffic_pulse_desc),
            badgeText = null,
            checked = isTrafficPulse.value,
            onCheckedChange = { checked ->
                appInstance?.let { app ->
                    app.config.trafficPulseEnabled = checked
                    app.saveConfig()
                    // Like the CPU row, the new value goes straight to the foreground service
                    // after saving, with no proxy-active check.
                    ProxyForegroundService.applyTrafficPulseDirectly(checked)
                }
            },
        )
    }
}
