/*
 * Holds the update screen's button actions. Each action first plays a long-press haptic, then does
 * one of three things: it writes a URL into the shared pendingRedirectUrl state, it starts a
 * download coroutine for the release APK matching the selected ApkType, or it flips a version's
 * ignored flag through UpdateManager and shows a toast. Callers own the Compose state holders. The
 * private helpers only read or write their values, so every change goes through
 * MutableState.value, and Compose readers of that state see it.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.ApkType
import com.dornelio.tgproxy.core.ReleaseApkAsset
import com.dornelio.tgproxy.core.ReleaseInfo
import com.dornelio.tgproxy.service.DownloadStatus
import com.dornelio.tgproxy.service.UpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("unused", "UNUSED_VALUE", "UNUSED_EXPRESSION", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER")
private fun downloadStatusOf(stateOwner: State<DownloadStatus>): DownloadStatus = stateOwner.value

/**
 * Writing through these setters replaces the whole value, so Compose readers of the holder
 * recompose with the new value.
 */
private fun selectedApkTypeOf(stateOwner: MutableState<ApkType>): ApkType = stateOwner.value
private fun setSelectedApkType(stateOwner: MutableState<ApkType>, value: ApkType) {
    stateOwner.value = value
}

private fun pendingRedirectUrlOf(stateOwner: MutableState<String?>): String? = stateOwner.value
private fun setPendingRedirectUrl(stateOwner: MutableState<String?>, value: String?) {
    stateOwner.value = value
}

private fun showApkTypeDialogOf(stateOwner: MutableState<Boolean>): Boolean = stateOwner.value
private fun setShowApkTypeDialog(stateOwner: MutableState<Boolean>, value: Boolean) {
    stateOwner.value = value
}

internal fun redirectToRelease(
    haptic: HapticFeedback,
    activeReleaseInfo: ReleaseInfo?,
    pendingRedirectUrl: MutableState<String?>
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // Prefers the release's direct downloadUrl, not its htmlUrl, and falls back to a fixed
    // latest-release address when no release info is loaded.
    val url = activeReleaseInfo?.downloadUrl ?: "https://github.com/example-owner/example-app/releases/latest"
    setPendingRedirectUrl(pendingRedirectUrl, url)
}

private fun isManualCheckingOf(stateOwner: MutableState<Boolean>): Boolean = stateOwner.value
private fun setManualChecking(stateOwner: MutableState<Boolean>, value: Boolean) {
    stateOwner.value = value
}

internal fun downloadSelectedApk(
    haptic: HapticFeedback,
    availableReleaseApks: List<ReleaseApkAsset>,
    activeReleaseInfo: ReleaseInfo?,
    scope: CoroutineScope,
    selectedApkType: MutableState<ApkType>,
    context: android.content.Context,
    pendingRedirectUrl: MutableState<String?>
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // Takes the first asset whose apkType equals the selection. The ?: operator only skips null,
    // so a blank asset URL is kept. The blank check below then sends the user to the release page
    // instead.
    val targetUrl = availableReleaseApks.firstOrNull { it.apkType == selectedApkType.value }?.downloadUrl
        ?: activeReleaseInfo?.downloadUrl
    // Repeats the same search. It can yield null even when targetUrl was filled from the
    // release-level downloadUrl, so the download task may receive no asset.
    val targetAsset = availableReleaseApks.firstOrNull { it.apkType == selectedApkType.value }
    // A non-blank SHA-256 from the targeted asset (or else the release) goes first, followed by
    // the release-level expected SHA list; without one, only that list is used.
    val expectedSha = targetAsset?.sha256 ?: activeReleaseInfo?.expectedSha256
    // With asset sha "a" and a release list of ["b","c"], the result is ["a","b","c"]. If the
    // asset's sha is "" (blank, not null), the release-level expectedSha256 is never consulted and
    // the result is ["b","c"]. Duplicates are not removed.
    val targetExpectedSha = if (!expectedSha.isNullOrBlank()) {
        listOf(expectedSha) + (activeReleaseInfo?.expectedSha256List ?: emptyList())
    } else {
        activeReleaseInfo?.expectedSha256List ?: emptyList()
    }
    if (!targetUrl.isNullOrBlank()) {
        // The download runs in a coroutine on the caller's scope, so this returns at once, and
        // cancelling that scope cancels the download.
        scope.launch {
            downloadTask(
                context,
                targetUrl,
                targetExpectedSha,
                activeReleaseInfo,
                targetAsset,
                selectedApkType
            )
        }
    } else {
        // With no usable URL, nothing is downloaded; the release page, or a fixed releases
        // address, becomes the pending redirect.
        val releasePageUrl = activeReleaseInfo?.htmlUrl ?: "https://github.com/example-owner/example-app/releases"
        setPendingRedirectUrl(pendingRedirectUrl, releasePageUrl)
    }
}

/**
 * Uses the same URL, asset and checksum selection as downloadSelectedApk. It differs only in
 * passing currentAppVer to downloadTaskWithVersion in place of the release info.
 */
internal fun downloadSelectedApkWithVersion(
    haptic: HapticFeedback,
    availableReleaseApks: List<ReleaseApkAsset>,
    activeReleaseInfo: ReleaseInfo?,
    scope: CoroutineScope,
    selectedApkType: MutableState<ApkType>,
    context: android.content.Context,
    currentAppVer: String,
    pendingRedirectUrl: MutableState<String?>
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    val targetUrl = availableReleaseApks.firstOrNull { it.apkType == selectedApkType.value }?.downloadUrl
        ?: activeReleaseInfo?.downloadUrl
    val targetAsset = availableReleaseApks.firstOrNull { it.apkType == selectedApkType.value }
    val expectedSha = targetAsset?.sha256 ?: activeReleaseInfo?.expectedSha256
    val targetExpectedSha = if (!expectedSha.isNullOrBlank()) {
        listOf(expectedSha) + (activeReleaseInfo?.expectedSha256List ?: emptyList())
    } else {
        activeReleaseInfo?.expectedSha256List ?: emptyList()
    }
    if (!targetUrl.isNullOrBlank()) {
        scope.launch {
            downloadTaskWithVersion(
                context,
                targetUrl,
                targetExpectedSha,
                currentAppVer,
                targetAsset,
                selectedApkType
            )
        }
    } else {
        val releasePageUrl = activeReleaseInfo?.htmlUrl ?: "https://github.com/example-owner/example-app/releases"
        setPendingRedirectUrl(pendingRedirectUrl, releasePageUrl)
    }
}

internal fun openReleasePage(
    haptic: HapticFeedback,
    activeReleaseInfo: ReleaseInfo?,
    pendingRedirectUrl: MutableState<String?>
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // Unlike redirectToRelease, this targets the release's htmlUrl page rather than its download
    // URL.
    val releasePageUrl = activeReleaseInfo?.htmlUrl ?: "https://github.com/example-owner/example-app/releases"
    setPendingRedirectUrl(pendingRedirectUrl, releasePageUrl)
}

internal fun toggleIgnoreVersion(
    haptic: HapticFeedback,
    activeReleaseInfo: ReleaseInfo?,
    isIgnored: Boolean,
    context: android.content.Context
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // isIgnored picks the direction: true un-ignores and shows the remind-enabled toast, false
    // ignores and shows the hidden toast. Both toasts show the same version string that was passed
    // to UpdateManager.
    val targetVer = activeReleaseInfo?.versionName ?: ""
    if (isIgnored) {
        UpdateManager.unignoreVersion(context, targetVer)
        Toast.makeText(
            context,
            context.getString(R.string.update_toast_remind_enabled, targetVer),
            Toast.LENGTH_SHORT
        ).show()
    } else {
        UpdateManager.ignoreVersion(context, targetVer)
        Toast.makeText(
            context,
            context.getString(R.string.update_toast_ver_hidden, targetVer),
            Toast.LENGTH_SHORT
        ).show()
    }
}
