/*
 * Builds the update screen from three UpdateManager state flows (latest release, available update
 * and download status) plus a few remembered values. Buttons hand their work to helper functions.
 * A helper either launches a download in the screen's coroutine scope or stores a URL in
 * pendingRedirectUrl, which a LaunchedEffect opens with an ACTION_VIEW intent and then clears.
 * Picking a package type sets selectedApkType first; the helper then saves that type as preferred
 * and calls downloadApk, or redirects to the release page when no URL is known. DownloadStatusCard
 * then follows the download through progress, verification, install, and error with retry.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.ApkType
import com.dornelio.tgproxy.core.ReleaseApkAsset
import com.dornelio.tgproxy.core.ReleaseInfo
import com.dornelio.tgproxy.service.DownloadStatus
import com.dornelio.tgproxy.service.UpdateManager
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBackground
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/** Every APK type, in the order the picker lists them. */
internal val ALL_APK_TYPES: List<ApkType> = ApkType.entries

/**
 * The update screen: check the feed, read what's new, pick the APK type (which downloads it), see
 * the download and its SHA-256 check, install, skip or restore the version, or open the release.
 */
@Composable
fun UpdateScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Manual checks and downloads all run in this scope. Leaving the screen cancels them, and the
    // cancel-download button cancels all of them at once.
    val scope = rememberCoroutineScope()
    // collectAsState without an initial value needs StateFlows, so these three always hold a
    // current value. Each change recomposes the screen.
    val release by UpdateManager.latestRelease.collectAsState()
    val available by UpdateManager.availableUpdate.collectAsState()
    val status by UpdateManager.downloadStatus.collectAsState()
    val isManualChecking = remember { mutableStateOf(false) }
    // The ABI list is read once each time the screen enters composition. devicePrimaryType is
    // whatever ApkType.forAbis returns for that list.
    val supportedAbis = remember { Build.SUPPORTED_ABIS.toList() }
    val devicePrimaryType = remember { ApkType.forAbis(supportedAbis) }
    // A saved preference wins, and the device's type is used only when preferredApkType returns
    // null. The value is read once, so a preference saved elsewhere appears only after the screen
    // is recreated.
    val selectedApkType = remember { mutableStateOf(UpdateManager.preferredApkType(context) ?: devicePrimaryType) }
    val showApkTypeDialog = remember { mutableStateOf(false) }
    // Actions never start an activity themselves; they store a URL here and the effect below opens
    // it.
    val pendingRedirectUrl = remember { mutableStateOf<String?>(null) }
    // This counter has no meaning of its own. Bumping it after an ignore toggle makes the screen
    // recompose and call isVersionIgnored again, because that call is not observable state.
    val ignoreToggles = remember { mutableIntStateOf(0) }
    // The installed version name is read once. It is shown as the header version and passed to the
    // reinstall download.
    val installed = remember { UpdateManager.installedVersionName(context) }

    // The effect is keyed on the URL, so a new non-null value opens the link and is then cleared
    // to null. The restart that clearing causes returns at once. Because the value was cleared,
    // setting the same URL again later still counts as a change and opens it again.
    LaunchedEffect(pendingRedirectUrl.value) {
        val url = pendingRedirectUrl.value ?: return@LaunchedEffect
        // runCatching drops any failure, such as no app being able to handle the link.
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        pendingRedirectUrl.value = null
    }
    val check: () -> Unit = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        isManualChecking.value = true
        scope.launch {
            // finally clears the flag whether checkForUpdates returns or throws. On success, a
            // toast appears only when no update is available; a failed Result shows the error
            // toast.
            val result = try { UpdateManager.checkForUpdates(context, false, true) } finally { isManualChecking.value = false }
            result.onSuccess { if (!it.isUpdateAvailable()) toast(context, context.getString(R.string.update_toast_already_latest)) }
                .onFailure { toast(context, context.getString(R.string.update_toast_check_error)) }
        }
    }

    // The background comes before the inset paddings, so its color fills behind the status and
    // navigation bars. Scrolling comes before the 18 dp side padding, so that padding scrolls with
    // the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(amoledBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.ic_arrow_left), stringResource(R.string.action_back), tint = textWhite, modifier = Modifier.size(22.dp))
            }
            Text(stringResource(R.string.update_screen_title), color = textWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The value is copied to a local val because a delegated property can't be smart-cast.
        // Past the early return below, info is non-null.
        val info = release
        val isUpdateAvailable = info?.isUpdateAvailable() == true
        Text("v$installed", color = textMuted, fontSize = 13.sp)
        Button(onClick = check, enabled = !isManualChecking.value, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(if (isManualChecking.value) R.string.update_btn_checking else R.string.update_btn_check_updates))
        }
        // Until a release is known, only the header, the version and the check button are drawn.
        // Everything below can treat info as non-null.
        if (info == null) return@Column
        // Reading the counter here subscribes this scope to it; see ignoreToggles.
        ignoreToggles.intValue
        // Ignored counts only while availableUpdate is null. For example, if availableUpdate holds
        // a release, isIgnored is false even when isVersionIgnored would return true.
        val isIgnored = available == null && UpdateManager.isVersionIgnored(context, info.versionName)

        // The border turns green when isUpdateAvailable is true; otherwise it is a faint white
        // line.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White.copy(alpha = 0.04f),
            border = BorderStroke(1.dp, if (isUpdateAvailable) activeGreenLed else Color.White.copy(alpha = 0.10f)),
        ) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${stringResource(R.string.update_version_title)} v${info.versionName}", color = textWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(if (isUpdateAvailable) R.string.update_badge_available else R.string.update_badge_actual),
                        color = if (isUpdateAvailable) activeGreenLed else textMuted, fontSize = 11.sp,
                    )
                }
                // The what's-new section is skipped when the changelog is empty or only
                // whitespace.
                if (info.changelog.isNotBlank()) {
                    Text(stringResource(R.string.update_whats_new_title), color = textWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(info.changelog, color = textMuted, fontSize = 12.sp, lineHeight = 17.sp)
                }
            }
        }

        Text(
            "${stringResource(R.string.update_select_package_type)}: ${selectedApkType.value.title}",
            color = textMuted, fontSize = 12.sp,
        )
        // This button only opens the type picker; the download itself starts from the picker's
        // onSelect. The button is disabled only while downloading or verifying.
        Button(
            onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); showApkTypeDialog.value = true },
            enabled = status !is DownloadStatus.Downloading && status != DownloadStatus.Verifying,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = activeGreenLed, contentColor = Color.Black),
        ) {
            // The label reads as download-and-install when an update is available, and as
            // reinstall otherwise.
            Text(stringResource(if (isUpdateAvailable) R.string.update_btn_download_install else R.string.update_btn_reinstall), fontWeight = FontWeight.Bold)
        }
        DownloadStatusCard(status, info, haptic, context, scope, selectedApkType, pendingRedirectUrl)

        // Both text buttons only store a URL in pendingRedirectUrl, and the LaunchedEffect then
        // opens it.
        TextButton(onClick = { redirectToRelease(haptic, info, pendingRedirectUrl) }) {
            Text(stringResource(R.string.update_btn_download_browser), color = textMuted)
        }
        TextButton(onClick = { openReleasePage(haptic, info, pendingRedirectUrl) }) {
            Text(stringResource(R.string.update_btn_open_github), color = textMuted)
        }
        if (isUpdateAvailable) {
            // The toggle runs first. The counter bump then triggers a recomposition that reads the
            // new ignore state and flips the label.
            TextButton(onClick = { toggleIgnoreVersion(haptic, info, isIgnored, context); ignoreToggles.intValue++ }) {
                Text(stringResource(if (isIgnored) R.string.update_btn_restore_reminder else R.string.update_btn_skip_version), color = textMuted)
            }
        }

        // onSelect writes selectedApkType before calling a helper, because both helpers find the
        // asset by that state's current value.
        if (showApkTypeDialog.value) {
            SelectApkTypeDialog(
                selectedType = selectedApkType.value,
                devicePrimaryType = devicePrimaryType,
                supportedAbis = supportedAbis,
                availableAssets = info.assets,
                accentColor = activeGreenLed,
                isUpdateAvailable = isUpdateAvailable,
                onSelect = { type ->
                    selectedApkType.value = type
                    if (isUpdateAvailable) {
                        // With an update available, the release's version name is passed on to
                        // downloadApk.
                        downloadSelectedApk(haptic, info.assets, info, scope, selectedApkType, context, pendingRedirectUrl)
                    } else {
                        // With no update, the installed version string is passed on to downloadApk
                        // instead.
                        downloadSelectedApkWithVersion(haptic, info.assets, info, scope, selectedApkType, context, installed, pendingRedirectUrl)
                    }
                },
                onDismiss = { showApkTypeDialog.value = false },
            )
        }
    }
}

/**
 * Draws one section for each DownloadStatus, and Idle draws nothing. Cancel and retry need the
 * screen's scope and state, which is why so many parameters are passed in.
 */
@Composable
private fun DownloadStatusCard(
    status: DownloadStatus,
    info: ReleaseInfo,
    haptic: HapticFeedback,
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    selectedApkType: MutableState<ApkType>,
    pendingRedirectUrl: MutableState<String?>,
) {
    when (status) {
        DownloadStatus.Idle -> Unit
        is DownloadStatus.Downloading -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.update_downloading_apk), color = textWhite, fontSize = 13.sp)
            // A negative progress value is treated as unknown. For example, 0.4f fills 40% of the
            // bar, while -1f shows the animated indeterminate bar.
            if (status.progress >= 0f) {
                LinearProgressIndicator(progress = { status.progress }, modifier = Modifier.fillMaxWidth(), color = activeGreenLed)
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = activeGreenLed)
            }
            // cancelChildren cancels every job in the screen's scope, including a manual check
            // that is running, and the status is then reset. The reset does not wait for the
            // cancelled job to finish.
            TextButton(onClick = { scope.coroutineContext.cancelChildren(); UpdateManager.resetDownloadStatus() }) {
                Text(stringResource(R.string.update_btn_cancel_download), color = textMuted)
            }
        }
        DownloadStatus.Verifying -> Text(stringResource(R.string.update_verifying_signature), color = textWhite, fontSize = 13.sp)
        is DownloadStatus.ReadyToInstall -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.update_verified_success), color = activeGreenLed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The hash is set in monospace so its characters line up.
            Text("SHA-256: ${status.sha256}", color = textMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            Button(
                onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); UpdateManager.installApk(context, status.file) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.update_btn_launch_install)) }
            Text(stringResource(R.string.update_install_cta_hint), color = textMuted, fontSize = 11.sp)
        }
        is DownloadStatus.Error -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.update_download_error), color = Color(0xFFFF5252), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The detail is appended in parentheses only when it is non-blank. For example, detail
            // "x" gives the message followed by " (x)", and a blank detail gives the message
            // alone.
            Text(stringResource(status.messageRes) + if (status.detail.isNotBlank()) " (${status.detail})" else "", color = textMuted, fontSize = 12.sp)
            // Retry passes onInstallClick the same release assets, type state and scope that a
            // fresh selection would use.
            TextButton(onClick = { onInstallClick(haptic, info.assets, info, scope, selectedApkType, context, pendingRedirectUrl) }) {
                Text(stringResource(R.string.update_btn_retry_download), color = activeGreenLed)
            }
        }
    }
}

/**
 * Shows a short toast; callers pass an already resolved string.
 */
private fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/** Downloads the chosen APK for [availableRelease]; the chosen type is kept for next time. */
internal suspend fun downloadUpdate(
    context: Context,
    downloadUrl: String,
    expectedSha256s: List<String>,
    availableRelease: ReleaseInfo?,
    selectedAsset: ReleaseApkAsset?,
    selectedApkType: MutableState<ApkType>,
) {
    // The matched asset's own type is saved when there is one, else the selected type. When called
    // from downloadSelectedApk, these are the same, because the asset was found by that type.
    UpdateManager.setPreferredApkType(context, selectedAsset?.apkType ?: selectedApkType.value)
    // A null release passes an empty version name.
    UpdateManager.downloadApk(context, downloadUrl, expectedSha256s, availableRelease?.versionName ?: "")
}

/**
 * Straight delegate to downloadUpdate with the same arguments.
 */
internal suspend fun downloadTask(
    context: Context,
    downloadUrl: String,
    expectedSha256s: List<String>,
    availableRelease: ReleaseInfo?,
    selectedAsset: ReleaseApkAsset?,
    selectedApkType: MutableState<ApkType>,
) = downloadUpdate(context, downloadUrl, expectedSha256s, availableRelease, selectedAsset, selectedApkType)

/** The reinstall form: the file is named after the installed version. */
internal suspend fun downloadTaskWithVersion(
    context: Context,
    downloadUrl: String,
    expectedSha256s: List<String>,
    currentAppVer: String,
    selectedAsset: ReleaseApkAsset?,
    selectedApkType: MutableState<ApkType>,
) {
    // Same preference rule as downloadUpdate; only the version string given to downloadApk
    // differs.
    UpdateManager.setPreferredApkType(context, selectedAsset?.apkType ?: selectedApkType.value)
    UpdateManager.downloadApk(context, downloadUrl, expectedSha256s, currentAppVer)
}

/**
 * Shows the download icon when an update is available and the update icon otherwise. The icon is
 * decorative, so it has no content description.
 */
@Composable
internal fun ApkTypeHeaderBadge(isUpdateAvailable: Boolean, accentColor: Color) {
    Icon(
        painterResource(if (isUpdateAvailable) R.drawable.ic_download else R.drawable.ic_stat_update),
        contentDescription = null, tint = accentColor, modifier = Modifier.padding(14.dp).size(30.dp),
    )
}

/** The device's processor and the package recommended for it. */
@Composable
internal fun ApkTypeInfo(greenLed: Color, primaryAbi: String, devicePrimaryType: ApkType) {
    // primaryAbi is shown as given, and the recommended line uses the type's title in the accent
    // green.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${stringResource(R.string.update_cpu_device)}: $primaryAbi", color = textWhite, fontSize = 12.sp)
        Text("${stringResource(R.string.update_recommended_arch)}: ${devicePrimaryType.title}", color = greenLed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One row of the picker: a radio dot, the type, its recommended mark and the details toggle. */
@Composable
internal fun ApkTypeItemContent(
    type: ApkType,
    isExpanded: Boolean,
    isSelected: Boolean,
    accentColor: Color,
    isRecommended: Boolean,
    greenLed: Color,
    asset: ReleaseApkAsset?,
    haptic: HapticFeedback,
    context: Context,
    expandedDetailsType: MutableState<ApkType?>,
) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 12 dp dot, filled with the accent color when selected and with faint white
            // otherwise.
            Box(
                Modifier.size(12.dp).clip(CircleShape)
                    .background(if (isSelected) accentColor else Color.White.copy(alpha = 0.15f)),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the title all the leftover width, which pushes the badge and the
            // toggle to the right end.
            Text(type.title, color = textWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (isRecommended) {
                Text(stringResource(R.string.update_badge_recommended), color = greenLed, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
            }
            Text(
                stringResource(if (isExpanded) R.string.update_arch_hide_details else R.string.update_arch_show_details),
                color = textMuted, fontSize = 10.sp,
                modifier = Modifier.clickable {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // One shared state holds the expanded type, so opening one row closes any
                    // other. Tapping an open row sets the state to null and closes it.
                    expandedDetailsType.value = if (isExpanded) null else type
                },
            )
        }
        AnimatedVisibility(visible = isExpanded) {
            // ApkTypeRowContent returns a function that takes the AnimatedVisibility scope, and it
            // is applied here with this. The details slide in and out as isExpanded changes.
            ApkTypeRowContent(type, asset, haptic, context, isSelected, accentColor)(this)
        }
    }
}

/**
 * Reads currentChoice.value, so the label follows the selection. The wording differs between
 * update and reinstall.
 */
@Composable
internal fun ApkTypeConfirmContent(isUpdateAvailable: Boolean, accentColor: Color, currentChoice: MutableState<ApkType>) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            "${stringResource(if (isUpdateAvailable) R.string.update_btn_select_choice else R.string.update_btn_select_choice_reinstall)} · ${currentChoice.value.title}",
            color = accentColor, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Close label centered in the space it is given.
 */
@Composable
internal fun DismissButtonLabel() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.action_close), color = textMuted, fontSize = 13.sp)
    }
}
