/*
 * Opens the worker's domain over https in a browser, and shows a short toast if starting the
 * activity throws.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.dornelio.tgproxy.core.WorkerProfile

class OpenWorkerUrlAction(
    private val worker: WorkerProfile,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://${worker.domain}"))
            // NEW_TASK is needed when the context is not an Activity, which this context may not
            // be.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(browserIntent)
        } catch (e: Exception) {
            Toast.makeText(context, "Не удалось открыть браузер", Toast.LENGTH_SHORT).show()
        }
    }
}
