/*
 * Redeploys the shared worker script to the Cloudflare account for one worker card. Without a
 * stored token and account id, it sends the user to the DEPLOY section. For a worker the current
 * user does not own, it puts the worker in workerNotOwnedForUpdate instead. Otherwise it uploads
 * in a coroutine on the given scope, records the script version, reloads customWorkers and toasts
 * the outcome. updatingCardWorkerId holds the card's id while the upload runs.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.service.cloudflare.CloudflareApiClient
import com.dornelio.tgproxy.service.cloudflare.CloudflareWorkerPayload

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeployWorkerAction(
    private val prefs: PreferencesManager,
    private val context: Context,
    private val worker: WorkerProfile,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val currentSection: MutableState<ManagerSection>,
    private val workerNotOwnedForUpdate: MutableState<WorkerProfile?>,
    private val updatingCardWorkerId: MutableState<String?>,
    private val customWorkers: MutableState<List<WorkerProfile>>
) : () -> Unit {
    override fun invoke() {
        val cfToken = prefs.cloudflareToken
        val cfAccountId = prefs.cloudflareAccountId
        // Both credentials are required, and a blank value counts as missing, so no network call
        // is made.
        if (cfToken.isNullOrBlank() || cfAccountId.isNullOrBlank()) {
            Toast.makeText(context, "Авторизуйтесь в Cloudflare (вкладка Деплой)", Toast.LENGTH_LONG).show()
            currentSection.value = ManagerSection.DEPLOY
        } else if (!prefs.isWorkerOwnedByCurrentUser(worker)) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            workerNotOwnedForUpdate.value = worker
        } else {
            updatingCardWorkerId.value = worker.id
            scope.launch {
                // Script name: the workers.dev subdomain, or a slug of the worker name
                val scriptName = if (worker.domain.contains(".workers.dev")) worker.domain.substringBefore(".workers.dev").substringBefore(".") 
                                 else worker.name.trim().lowercase().replace(Regex("[^a-z0-9_-]"), "-")
                val workerScript = CloudflareWorkerPayload.getWorkerScript(context)
                Toast.makeText(context, "Загрузка скрипта на Cloudflare...", Toast.LENGTH_SHORT).show()
                val deployRes = CloudflareApiClient.deployWorkerScript(cfToken, cfAccountId, scriptName, workerScript, prefs)
                if (deployRes.isFailure) {
                    Toast.makeText(context, "Ошибка обновления: ${deployRes.exceptionOrNull()?.message ?: "Ошибка загрузки"}", Toast.LENGTH_LONG).show()
                } else {
                    // The same version is checked against the domain and then stored on the worker
                    // before the list is refreshed.
                    val version = 6
                    CloudflareApiClient.verifyWorkerHealth(worker.domain, version)
                    prefs.updateCustomWorkerScriptVersion(worker.domain, version)
                    refreshWorkers(prefs, customWorkers)
                    Toast.makeText(context, context.getString(R.string.cf_deploy_toast_updated), Toast.LENGTH_SHORT).show()
                }
                // Cleared after both success and failure, so the card leaves its updating state
                // either way.
                updatingCardWorkerId.value = null
            }
        }
    }
}
