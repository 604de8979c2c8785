/*
 * Shows a full-screen dialog for picking an APK variant, and supplies the install action that
 * fetches the chosen variant. SelectApkTypeDialog gathers haptics, the context, system bar insets
 * and its own dialog state. It passes all of this to SelectApkTypeDialogBackdrop inside
 * DialogBackdropBox. onInstallClick finds the asset that matches the selected type and falls back
 * to the release-level URL and hashes when needed. It then either launches downloadUpdate in the
 * given scope or stores a release page URL in pendingRedirectUrl.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dornelio.tgproxy.core.ApkType
import com.dornelio.tgproxy.core.ReleaseApkAsset
import com.dornelio.tgproxy.core.ReleaseInfo
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SelectApkTypeDialog(
    selectedType: ApkType,
    devicePrimaryType: ApkType,
    supportedAbis: List<String>,
    availableAssets: List<ReleaseApkAsset>,
    accentColor: Color,
    isUpdateAvailable: Boolean = true,
    onSelect: (ApkType) -> Unit,
    onDismiss: () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    // decorFitsSystemWindows is false, so content can draw under the system bars; these top and
    // bottom paddings are passed on to the backdrop content.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    val contentInteractionSource = remember { MutableInteractionSource() }
    val scrollState = rememberScrollState()

    // Keyed on selectedType, so a new value from the caller resets the local choice; otherwise the
    // pending pick survives recomposition.
    val currentChoice = remember(selectedType) { mutableStateOf(selectedType) }
    // null means no variant's details are expanded.
    val expandedDetailsType = remember { mutableStateOf<ApkType?>(null) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true, dismissOnClickOutside = true, 
            usePlatformDefaultWidth = false, decorFitsSystemWindows = false
        )
    ) {
        DialogBackdropBox(onDismiss = onDismiss) {
            // The call returns a lambda, which is invoked with the enclosing box scope as its
            // receiver.
            SelectApkTypeDialogBackdrop(
                scrollState, statusBarTop, navBarBottom, contentInteractionSource,
                accentColor, isUpdateAvailable, supportedAbis, activeGreenLed, devicePrimaryType,
                availableAssets, currentChoice, expandedDetailsType, haptic, context,
                onSelect, onDismiss
            ).invoke(this)
        }
    }
}

// Downloads the selected APK, or opens the release page when no download URL is known.
internal fun onInstallClick(
    haptic: HapticFeedback,
    availableAssets: List<ReleaseApkAsset>,
    activeReleaseInfo: ReleaseInfo?,
    coroutineScope: CoroutineScope,
    selectedApkType: MutableState<ApkType>,
    context: Context,
    pendingRedirectUrl: MutableState<String?>
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // This is null when no asset has the selected type, and then both the URL and the hash fall
    // back to release-level values.
    val requestedAsset = availableAssets.firstOrNull { it.apkType == selectedApkType.value }
    val targetUrl = requestedAsset?.downloadUrl ?: activeReleaseInfo?.downloadUrl
    val activeExpectedSha = requestedAsset?.sha256 ?: activeReleaseInfo?.expectedSha256
    // The primary hash comes first and is skipped if blank; every entry of expectedSha256List
    // follows, with no de-duplication. For example, "ab" plus ["ab","cd"] gives ["ab","ab","cd"].
    val mergedSha256List = buildList {
        activeExpectedSha?.takeIf { it.isNotBlank() }?.let(::add)
        activeReleaseInfo?.expectedSha256List?.forEach(::add)
    }
    // A blank URL counts as missing, so "" takes the redirect branch.
    if (!targetUrl.isNullOrBlank()) {
        coroutineScope.launch {
            downloadUpdate(
                context = context,
                downloadUrl = targetUrl,
                expectedSha256s = mergedSha256List,
                availableRelease = activeReleaseInfo,
                selectedAsset = requestedAsset,
                selectedApkType = selectedApkType
            )
        }
    } else {
        // The fixed releases page is used only when the release info or its htmlUrl is null; a
        // blank htmlUrl is kept as it is.
        pendingRedirectUrl.value = activeReleaseInfo?.htmlUrl
            ?: "https://github.com/example-dev/example-app/releases"
    }
}
