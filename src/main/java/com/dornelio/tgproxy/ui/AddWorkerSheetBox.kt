/*
 * Renders the centered label for an add-worker sheet action, swapping a bold save-and-activate
 * label for an accent-colored spinner and status line while a worker check runs. Both states
 * arrive as caller-owned MutableState holders that are only read here, so the caller's writes to
 * them drive recomposition.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R

@Composable
fun AddWorkerSheetBox(
    accentColor: Color,
    isCheckingWorker: MutableState<Boolean>,
    checkStatusMessage: MutableState<String?>
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // While a node check runs, show a spinner with the current status instead of the save label
        if (isCheckingWorker.value) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = accentColor,
                    strokeWidth = 1.5.dp
                )
                // A null checkStatusMessage falls back to the generic checking-node string; any
                // non-null message is shown as given.
                Text(
                    checkStatusMessage.value ?: stringResource(R.string.wm_checking_node),
                    color = accentColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        } else {
            // Shown whenever isCheckingWorker is false, whatever checkStatusMessage holds, so a
            // leftover status message is hidden but not cleared here.
            Text(
                stringResource(R.string.wm_btn_save_activate),
                color = accentColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
