/*
 * Displays a modal dialog for confirming the import of a worker from a given name and domain. The
 * inputs are normalized once, and the result seeds an editable name. Rendering is delegated to
 * ImportWorkerDialogBackdropContent, which shares the same state holders. When the content
 * requests an import, a coroutine calls checkWorkerAndAdd with those holders. While
 * isCheckingWorker is true, the back press, an outside click and the backdrop tap are all ignored.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dornelio.tgproxy.core.WorkerDomainNormalizer
import com.dornelio.tgproxy.ui.theme.activeGreenLed

@Composable
fun ImportWorkerDialog(
    name: String,
    domain: String,
    activeAccentColor: Color = activeGreenLed,
    onDismiss: () -> Unit,
    onImport: (String, String) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Keyed on name and domain, so normalization reruns only when one of those inputs changes.
    val normalized = remember(name, domain) {
        WorkerDomainNormalizer.normalizeForm(
            name = name,
            domain = domain,
        )
    }
    // Unkeyed, so the name is seeded once and later recompositions keep the user's edits; a blank
    // normalized name falls back to the suggested name derived from the domain.
    val editName = remember {
        mutableStateOf(
            normalized.normalizedName.ifBlank {
                normalized.domainResult.suggestedName
            },
        )
    }
    val isCheckingWorker = remember { mutableStateOf(false) }
    // Null means no message is shown; checkWorkerAndAdd receives this holder to set it.
    val checkStatusMessage = remember { mutableStateOf<String?>(null) }
    val unreachableWarning = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val cleanDomain = normalized.normalizedDomain
    // Dismissal is blocked while the worker check is running
    val dismissDialog = { if (!isCheckingWorker.value) onDismiss() }

    Dialog(
        onDismissRequest = dismissDialog,
        properties = DialogProperties(
            dismissOnBackPress = !isCheckingWorker.value,
            dismissOnClickOutside = !isCheckingWorker.value,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        DialogBackdropBox(
            onDismiss = dismissDialog,
        ) {
            // The import pings the worker first (as the add sheet does); onImport gets (name, domain).
            val content = ImportWorkerDialogBackdropContent(
                activeAccentColor = activeAccentColor,
                cleanDomain = cleanDomain,
                editName = editName,
                unreachableWarning = unreachableWarning,
                haptic = haptic,
                onImport = { domain, finalName ->
                    scope.launch {
                        // The caller's onImport is passed through to checkWorkerAndAdd rather than
                        // invoked here.
                        checkWorkerAndAdd(context, domain, onImport, finalName, isCheckingWorker, checkStatusMessage, unreachableWarning)
                    }
                },
                normalized = normalized,
                context = context,
                isCheckingWorker = isCheckingWorker,
                scope = scope,
                onDismiss = onDismiss,
            )
            // Content is called with content as its receiver.
            with(content) { Content() }
        }
    }
}
