/*
 * Draws a six-step first-run guide as a translucent full-screen column. The caller owns the step
 * number through a MutableIntState; the screen keeps the battery and autostart flags itself. On
 * every recomposition those four flags are packed into an OnboardingBackgroundGateState, and its
 * canNavigateToStep or canExit answer decides whether the Next or Start button acts. The battery
 * exemption is read again from PowerManager on each resume, because the user grants it in a system
 * screen. The wallpaper choices start preset writes on a coroutine and advance the step without
 * waiting, and small helpers open system settings screens and swallow launch failures.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBackground
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.amoledSurfaceLow
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.launch
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.service.WallpaperPreset

/**
 * Hands the preset to the preferences manager; a null manager makes this a no-op through the safe
 * call.
 */
suspend fun applySpaceToiletPreset(prefsManager: PreferencesManager?, spaceToiletPreset: WallpaperPreset) {
    prefsManager?.applyPreset(spaceToiletPreset)
}

/**
 * Same pattern as the space preset: a null manager means nothing is written.
 */
suspend fun applyGrassPreset(prefsManager: PreferencesManager?, grassPreset: WallpaperPreset) {
    prefsManager?.applyPreset(grassPreset)
}

/** Steps of the first-run guide; step 5 is the background gate that OnboardingBackgroundGateState decides. */
internal const val ONBOARDING_STEP_COUNT = 6

/** Makers whose own autostart or battery manager kills background apps. */
private val OEM_AUTOSTART_MAKERS = setOf("xiaomi", "redmi", "poco", "huawei", "honor", "oppo", "realme", "oneplus", "vivo", "meizu", "asus", "samsung")

/**
 * The first-run guide over the home screen: 1 welcome with the core features, 2 the VPN mode,
 * 3 the background, 4 the background-protection toggles, 5 the battery/autostart gate, 6 ready.
 * Steps after the fifth, and leaving, need the gate met. [onFinish] ends the guide.
 */
@Composable
internal fun OnboardingScreen(
    app: DornelioApplication,
    step: MutableIntState,
    onFinish: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = LocalProtocolColors.current
    // Seeded synchronously at first composition; the resume observer below keeps it current after
    // the user returns from the system dialog.
    var isIgnoringBattery by remember { mutableStateOf(isIgnoringBatteryOptimizations(context)) }
    // Only set by tapping the OEM row, never read back from the system, so it is lost if this
    // composable leaves composition.
    var hasOpenedOemSettings by remember { mutableStateOf(false) }
    var isOemConfirmed by remember { mutableStateOf(false) }
    // Computed once per composition; for example a manufacturer string "Xiaomi" lowercases to
    // "xiaomi" and matches, while an unlisted maker hides the OEM row on step 5.
    val isOemSupported = remember { Build.MANUFACTURER.lowercase() in OEM_AUTOSTART_MAKERS }
    // Rebuilt from the current flags on every recomposition, so the gate never holds a stale copy
    // of them.
    val gate = OnboardingBackgroundGateState(isIgnoringBattery, isOemSupported, hasOpenedOemSettings, isOemConfirmed)

    // The exemption is granted in the system's dialog, so it is read again on every resume.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner so a new owner gets a fresh observer, and onDispose removes it so the old
    // lifecycle does not keep the lambda and context alive.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) isIgnoringBattery = isIgnoringBatteryOptimizations(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Clamps only what is shown: a stored 0 displays step 1 and a stored 9 displays step 6, while
    // the state itself stays unchanged until a button writes it.
    val current = step.intValue.coerceIn(1, ONBOARDING_STEP_COUNT)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(amoledBackground.copy(alpha = 0.94f))
            .clickable(enabled = false) {}
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Step dots
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The dot for the current step is an 18dp pill and the others are 6dp; dots up to and
            // including the current one use the primary colour, so on step 3 dots 1 to 3 are
            // filled and 4 to 6 show the border colour.
            for (i in 1..ONBOARDING_STEP_COUNT) {
                Box(
                    Modifier
                        .size(if (i == current) 18.dp else 6.dp, 6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(if (i <= current) colors.primary else amoledBorder),
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        // weight(1f) gives the step content all height between the dots and the button row, and
        // the content scrolls inside it when it is taller.
        AnimatedContent(
            targetState = current,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            modifier = Modifier.weight(1f).fillMaxWidth(),
            label = "onboardingStep",
        ) { s ->
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Branches on s, the state this content slot was created for, so during the
                // crossfade the outgoing step keeps drawing its own content.
                when (s) {
                    1 -> {
                        OnboardingTitle(stringResource(R.string.onboarding_welcome_title), stringResource(R.string.onboarding_welcome_desc))
                        OnboardingCoreFeatures()
                    }
                    2 -> {
                        OnboardingTitle(stringResource(R.string.onboarding_vpn_title), null)
                        OnboardingVpnFeatures()
                    }
                    3 -> {
                        OnboardingTitle(stringResource(R.string.onboarding_wallpaper_title), null)
                        val presets = com.dornelio.tgproxy.service.WallpaperPreset.BUILTIN_PRESETS
                        OnboardingChoice(stringResource(R.string.settings_customization_preset_space_toilet)) {
                            // If no built-in preset has this id, nothing is written but the guide
                            // still moves on; the launch runs in a scope that is cancelled if the
                            // screen leaves composition.
                            presets.firstOrNull { it.id == com.dornelio.tgproxy.service.WallpaperPreset.PRESET_ID_SPACE_TOILET }
                                ?.let { scope.launch { applySpaceToiletPreset(app.prefsManager, it) } }
                            // Set right after launch, so the step advances before the preset write
                            // has finished.
                            step.intValue = 4
                        }
                        OnboardingChoice(stringResource(R.string.settings_customization_preset_grass)) {
                            presets.firstOrNull { it.id == com.dornelio.tgproxy.service.WallpaperPreset.PRESET_ID_GRASS }
                                ?.let { scope.launch { applyGrassPreset(app.prefsManager, it) } }
                            step.intValue = 4
                        }
                        // Leaves the wallpaper preferences untouched and only advances.
                        OnboardingChoice(stringResource(R.string.onboarding_wallpaper_keep_black)) { step.intValue = 4 }
                    }
                    4 -> {
                        OnboardingTitle(stringResource(R.string.onboarding_bg_title), stringResource(R.string.onboarding_bg_desc))
                        // These states are read from app.config when step 4 enters composition and
                        // are rebuilt from config each time the step is shown again.
                        val cpu = remember { mutableStateOf(app.config.cpuAntiFreezeEnabled) }
                        val watchdog = remember { mutableStateOf(app.config.alarmClockWatchdogEnabled) }
                        val pulse = remember { mutableStateOf(app.config.trafficPulseEnabled) }
                        BackgroundProtectionContent(isOemSupported, cpu, app, watchdog, context, pulse)
                    }
                    5 -> {
                        OnboardingTitle(stringResource(R.string.onboarding_gate_title), stringResource(R.string.onboarding_gate_desc))
                        // Clickable only while the app is not yet exempt; once a resume reports
                        // the exemption, tapping does nothing.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .border(1.dp, amoledBorder, RoundedCornerShape(14.dp))
                                .clickable(enabled = !isIgnoringBattery) { requestIgnoreBatteryOptimizations(context) },
                        ) { BatteryProtectionRow(isIgnoringBattery) }
                        // The OEM row and its confirmation exist only for makers in the list, so
                        // on other devices isOemConfirmed stays false and the gate gets
                        // isOemSupported as false.
                        if (isOemSupported) {
                            Spacer(Modifier.height(10.dp))
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .border(1.dp, amoledBorder, RoundedCornerShape(14.dp))
                                    .clickable {
                                        // Set before the launch, so it becomes true even when the
                                        // settings screen fails to open, since that helper
                                        // swallows failures.
                                        hasOpenedOemSettings = true
                                        openAppDetailsSettings(context)
                                    },
                            ) { OemProtectionRow(isOemSupported, hasOpenedOemSettings) }
                            // The confirmation checkbox appears only after the settings row was
                            // tapped at least once in this composition.
                            if (hasOpenedOemSettings) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Checkbox(checked = isOemConfirmed, onCheckedChange = { isOemConfirmed = it })
                                    Text(stringResource(R.string.onboarding_bg_oem_confirm), color = textWhite, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                    else -> {
                        // Reached for step 6, the only other value the clamped step can take.
                        OnboardingTitle(stringResource(R.string.onboarding_ready_title), stringResource(R.string.onboarding_ready_desc))
                    }
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Going back is never gated; it is hidden only on the first step.
            if (current > 1) {
                Text(
                    text = stringResource(R.string.action_back),
                    color = textMuted,
                    fontSize = 14.sp,
                    modifier = Modifier.clickable { step.intValue = current - 1 }.padding(12.dp),
                )
            }
            Spacer(Modifier.weight(1f))
            val isLast = current == ONBOARDING_STEP_COUNT
            // On step 6 the gate is asked whether the guide may close; otherwise whether the next
            // step is allowed, for example canNavigateToStep(6) while on step 5.
            val canGo = if (isLast) gate.canExit() else gate.canNavigateToStep(current + 1)
            // The button stays pressable when canGo is false, but the press lambda checks canGo
            // and does nothing, and the grey background and muted text show it is blocked.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (canGo) colors.primary else amoledSurfaceLow)
                    .springPress { if (canGo) { if (isLast) onFinish() else step.intValue = current + 1 } }
                    .padding(horizontal = 26.dp, vertical = 12.dp),
            ) {
                Text(
                    text = stringResource(if (isLast) R.string.onboarding_start else R.string.onboarding_next),
                    color = if (canGo) amoledBackground else textMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * A null description drops both its text and its 8dp spacer; the 16dp gap after the block is
 * always added.
 */
@Composable
private fun OnboardingTitle(title: String, description: String?) {
    Text(title, color = textWhite, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
    if (description != null) {
        Spacer(Modifier.height(8.dp))
        Text(description, color = textMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
    Spacer(Modifier.height(16.dp))
}

/**
 * The outer 5dp padding comes before the clip, so it spaces the cards apart; the inner 16dp comes
 * after clickable, so the whole card is tappable.
 */
@Composable
private fun OnboardingChoice(label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(amoledSurfaceLow)
            .border(1.dp, amoledBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) { Text(label, color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

/** A feature line of the guide: icon, bold title, muted description. */
@Composable
internal fun FeatureRowItem(icon: Int, title: String, description: String) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        DornelioIcon(icon, Modifier.size(22.dp), null, LocalProtocolColors.current.primary)
        // weight(1f) lets the text column take the remaining width and wrap instead of pushing the
        // row wider.
        Column(Modifier.weight(1f)) {
            Text(title, color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(3.dp))
            Text(description, color = textMuted, fontSize = 13.sp)
        }
    }
}

/** A background-protection toggle: icon, title with an optional badge, description and switch. */
@Composable
internal fun OnboardingSurvivalToggleRow(
    iconRes: Int,
    title: String,
    description: String,
    badgeText: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The callers write the config, which nothing observes: the row shows the value it last set.
    var shown by remember(checked) { mutableStateOf(checked) }
    // Updates the local copy before forwarding, so the switch flips at once; because shown is
    // keyed on checked, a different value from the caller replaces it.
    val onChange = { value: Boolean -> shown = value; onCheckedChange(value) }
    // Tapping anywhere on the row goes through the same onChange as the switch, with the inverse
    // of the shown value.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onChange(!shown) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon turns green while the toggle is on and muted while it is off.
        DornelioIcon(iconRes, Modifier.size(22.dp), null, if (shown) activeGreenLed else textMuted)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, color = textWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The badge pill is drawn only when badgeText is not null.
                if (badgeText != null) {
                    Text(
                        badgeText,
                        color = activeGreenLed,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(activeGreenLed.copy(alpha = 0.12f))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    )
                }
            }
            Text(description, color = textMuted, fontSize = 12.sp)
        }
        Switch(checked = shown, onCheckedChange = onChange)
    }
}

/**
 * True when this package is exempt from battery optimizations; the resume observer calls this to
 * refresh the step 5 battery row.
 */
private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isIgnoringBatteryOptimizations(context.packageName)
}

private fun requestIgnoreBatteryOptimizations(context: Context) {
    // First asks for the per-package exemption dialog; if starting it throws, falls back to the
    // general battery optimization list, and a failure there is swallowed too, so the tap may open
    // nothing.
    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
    runCatching { context.startActivity(intent) }
        .onFailure { runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } }
}

/**
 * Opens this app's details page, where the user can find autostart or battery settings; any launch
 * failure is swallowed, so the caller's flag is still set.
 */
private fun openAppDetailsSettings(context: Context) {
    runCatching {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName)))
    }
}
