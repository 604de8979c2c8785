/*
 * Shows the link in a confirmation dialog and opens it with an ACTION_VIEW intent only when the
 * user confirms; Cancel and a tap outside both just call onDismiss.
 */
package com.dornelio.tgproxy.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dornelio.tgproxy.R

/** Asks before a link leaves the app; the browser opens only on confirm. */
@Composable
fun ExternalLinkConfirmDialog(url: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Confirm calls onDismiss before starting the activity. runCatching swallows a failed launch,
    // for example when no app handles the URI, so the dialog closes either way and nothing is
    // reported.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(url) },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }) { Text(stringResource(R.string.action_open_link)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
