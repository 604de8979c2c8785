/*
 * Shows the donation warning sheet for the currently selected method. Dismissing it only hides the
 * sheet. Proceeding stores the skip preference when the user chose "do not ask again", then hides
 * the sheet and opens the method's URL through openExternalUrl.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dornelio.tgproxy.DornelioApplication

internal class DonateWarningSheetHost(
    private val selectedMethod: MutableState<DonationMethod?>,
    private val showWarningSheet: MutableState<Boolean>,
    private val app: DornelioApplication,
    private val context: Context,
    private val onProceed: (() -> Unit)?,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // If no method is selected, nothing is drawn, so the sheet's content always has a concrete
        // method and URL to work with.
        val method = selectedMethod.value ?: return
        DonateWarningSheetContent(
            method = method,
            onDismiss = remember { { showWarningSheet.value = false } },
            onProceed = { doNotAskAgain ->
                if (doNotAskAgain) {
                    // This is written before the sheet hides and the URL opens, so the choice is
                    // already saved when the external page takes over.
                    app.prefsManager.skipDonateWarning = true
                }
                showWarningSheet.value = false
                openExternalUrl(context, onProceed, onDismiss, method.url)
            }
        )
    }
}
