/*
 * Runs a three-step onboarding dialog that connects the app's SOCKS5 uplink to a Cloudflare
 * worker. Socks5OnboardingDialog owns every piece of dialog state as remembered Compose state and
 * passes the same holders down to the content composable and to three plain helper functions,
 * which change them directly. loadWorkersFromCloudflare fetches the account's workers and may
 * choose one automatically. applySelectedWorker makes a given worker the active one.
 * deployNewWorkerIn1Click uploads a new worker. Every path that picks a worker finds or adds a
 * custom-worker profile, marks it active, and saves the config. The nested auth and subdomain
 * dialogs are opened by flags and hand control back through their callbacks.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.service.cloudflare.CloudflareApiClient
import com.dornelio.tgproxy.service.cloudflare.CloudflareWorkerPayload
import com.dornelio.tgproxy.service.cloudflare.CloudflareWorkerSummary
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry composable. It builds the shared state, starts worker discovery once, and draws the card
 * inside a full-screen Dialog. It also hosts the auth and subdomain dialogs as siblings of that
 * Dialog, so they are shown based on flags the card sets. Dismissal goes only through onDismiss,
 * and onOpenWorkerManager runs from step 3 or from the auth dialog's manual-guide link.
 */
@Composable
fun Socks5OnboardingDialog(
    onDismiss: () -> Unit,
    onOpenWorkerManager: () -> Unit
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // The application singleton gives access to prefsManager and the mutable config that the
    // helpers below write to.
    val app = DornelioApplication.instance
    // Coroutine scope tied to this composition. All network work launched by the helpers runs in
    // it, so that work is cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    // States
    val currentStep = remember { mutableIntStateOf(1) }

    // Worker selection
    val isLoadingWorkers = remember { mutableStateOf(true) }
    // Workers returned by the last successful listing. A failed listing or missing credentials set
    // this back to an empty list.
    val cloudflareWorkers = remember { mutableStateOf<List<CloudflareWorkerSummary>>(emptyList()) }
    // Id of the worker highlighted in the list. While it is null, a successful listing selects the
    // first worker.
    val selectedWorkerId = remember { mutableStateOf<String?>(null) }

    // Step 1 deployment status
    val isDeploying = remember { mutableStateOf(false) }
    // Localized label for the deploy step in progress. It is shown next to the spinner only while
    // isDeploying is true.
    val deployStepText = remember { mutableStateOf("") }

    // Current active worker/subdomain
    val activeWorker = app.prefsManager.getActiveWorker()
    // Seeded once from the active worker profile, falling back to config.customCfDomain when the
    // profile's domain is blank. A blank result here is what allows loadWorkersFromCloudflare to
    // pick a default worker.
    val activeWorkerDomain = remember { mutableStateOf(if (activeWorker.domain.isBlank()) app.config.customCfDomain else activeWorker.domain) }
    // A null subdomain in prefs becomes an empty string, so every check below can use isBlank.
    val currentCfSubdomain = remember { mutableStateOf(app.prefsManager.cloudflareSubdomain ?: "") }
    
    // Auth and Subdomain states
    val isAuthed = app.prefsManager.isCloudflareAuthorizedFlow.collectAsState()
    // These two flags open the nested dialogs drawn after the main Dialog. The card and
    // deployNewWorkerIn1Click set them, and the dialogs' callbacks clear them.
    val showAuthDialog = remember { mutableStateOf(false) }
    val showSubdomainDialog = remember { mutableStateOf(false) }
    
    // Internal dialog triggers
    val pendingDeployAfterSubdomain = remember { mutableStateOf(false) }

    // Mirrors the subdomain saved in prefs into local state. Only non-blank values are copied, so
    // if prefs change from "acme" to "", the card keeps showing acme.workers.dev.
    val cloudflareSubdomain = app.prefsManager.cloudflareSubdomainFlow.collectAsState()
    LaunchedEffect(cloudflareSubdomain.value) {
        val newSubdomain = cloudflareSubdomain.value
        if (newSubdomain.isNotBlank()) {
            currentCfSubdomain.value = newSubdomain
        }
    }

    // Initial worker discovery
    LaunchedEffect(Unit) {
        // Keyed on Unit, so discovery runs only on the first composition. Later refreshes come
        // from the auth, subdomain and deploy callbacks.
        loadWorkersFromCloudflare(
            app = app,
            scope = scope,
            currentCfSubdomain = currentCfSubdomain,
            isLoadingWorkers = isLoadingWorkers,
            cloudflareWorkers = cloudflareWorkers,
            selectedWorkerId = selectedWorkerId,
            activeWorkerDomain = activeWorkerDomain
        )
    }

    // Back press closes the dialog but tapping outside does not, so a stray tap cannot abandon a
    // deployment that is still running.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        DialogBackdropBox(onDismiss = onDismiss, blurRadiusPx = 70) {
            Socks5OnboardingDialogContent(
                onDismiss = onDismiss,
                currentStep = currentStep,
                isLoadingWorkers = isLoadingWorkers,
                cloudflareWorkers = cloudflareWorkers,
                currentCfSubdomain = currentCfSubdomain,
                activeWorkerDomain = activeWorkerDomain,
                selectedWorkerId = selectedWorkerId,
                app = app,
                haptic = haptic,
                isDeploying = isDeploying,
                deployStepText = deployStepText,
                isAuthed = isAuthed,
                showAuthDialog = showAuthDialog,
                showSubdomainDialog = showSubdomainDialog,
                context = context,
                scope = scope,
                pendingDeployAfterSubdomain = pendingDeployAfterSubdomain,
                onOpenWorkerManager = onOpenWorkerManager
            )
        }
    }

    // Nested Auth modal / setup if needed
    if (showAuthDialog.value) {
        // On sign-in success, the subdomain is re-read from prefs before reloading, so that the
        // listing can build full workers.dev domains. When a custom worker is saved,
        // activeWorkerDomain is set first. Because it is no longer blank, the reload then keeps
        // that worker instead of defaulting to the first one.
        Socks5CloudflareAuthDialog(
            onDismiss = {
                showAuthDialog.value = false
            },
            onAuthSuccess = {
                showAuthDialog.value = false
                currentCfSubdomain.value = app.prefsManager.cloudflareSubdomain ?: ""
                loadWorkersFromCloudflare(
                    app, scope, currentCfSubdomain, isLoadingWorkers, cloudflareWorkers, selectedWorkerId, activeWorkerDomain
                )
            },
            onCustomWorkerSaved = { appliedDomain ->
                showAuthDialog.value = false
                activeWorkerDomain.value = appliedDomain
                loadWorkersFromCloudflare(
                    app, scope, currentCfSubdomain, isLoadingWorkers, cloudflareWorkers, selectedWorkerId, activeWorkerDomain
                )
            },
            onOpenManualGuide = remember(onOpenWorkerManager) {
                {
                    // The auth dialog is hidden before the worker manager opens, so it does not
                    // stay composed on top.
                    showAuthDialog.value = false
                    onOpenWorkerManager()
                }
            }
        )
    }

    if (showSubdomainDialog.value) {
        // Dismissing this dialog also clears pendingDeployAfterSubdomain, so a later subdomain
        // setup does not unexpectedly start a deployment.
        CloudflareSubdomainSetupDialog(
            onDismiss = {
                showSubdomainDialog.value = false
                pendingDeployAfterSubdomain.value = false
            },
            onSubdomainConfigured = { registered ->
                showSubdomainDialog.value = false
                currentCfSubdomain.value = registered
                if (pendingDeployAfterSubdomain.value) {
                    // The flag is cleared before redeploying because deployNewWorkerIn1Click sets
                    // it again whenever the subdomain is still blank. With the registered value
                    // now in currentCfSubdomain, the deploy passes its subdomain check, unless
                    // registered is blank, in which case this dialog reopens.
                    pendingDeployAfterSubdomain.value = false
                    deployNewWorkerIn1Click(
                        app = app,
                        context = context,
                        haptic = haptic,
                        scope = scope,
                        currentCfSubdomain = currentCfSubdomain,
                        showAuthDialog = showAuthDialog,
                        pendingDeployAfterSubdomain = pendingDeployAfterSubdomain,
                        showSubdomainDialog = showSubdomainDialog,
                        isDeploying = isDeploying,
                        deployStepText = deployStepText,
                        activeWorkerDomain = activeWorkerDomain,
                        isLoadingWorkers = isLoadingWorkers,
                        cloudflareWorkers = cloudflareWorkers,
                        selectedWorkerId = selectedWorkerId
                    )
                } else {
                    // No deployment was waiting, so the subdomain change only triggers a
                    // worker-list refresh, which lets the listed domains include it.
                    loadWorkersFromCloudflare(
                        app, scope, currentCfSubdomain, isLoadingWorkers, cloudflareWorkers, selectedWorkerId, activeWorkerDomain
                    )
                }
            },
            initialSubdomain = currentCfSubdomain.value
        )
    }
}

/**
 * Accent for the step badge, the deploy spinner and the deploy button.
 */
val CloudflareOrange = Color(0xFFF38020)
val CloudflareOrangeDim = Color(0xFFFAAD3F)

/**
 * Refreshes the worker list. Without both a token and an account id, it clears the list
 * synchronously and returns. Otherwise it launches a coroutine that first looks up the subdomain
 * if it is unknown, then lists the workers. If nothing is selected yet, it selects the first
 * worker. If, in addition, no active domain exists, it turns that first worker into the saved
 * active profile. It is safe to call repeatedly because it only fills in values that are missing.
 */
private fun loadWorkersFromCloudflare(
    app: DornelioApplication,
    scope: CoroutineScope,
    currentCfSubdomain: androidx.compose.runtime.MutableState<String>,
    isLoadingWorkers: androidx.compose.runtime.MutableState<Boolean>,
    cloudflareWorkers: androidx.compose.runtime.MutableState<List<CloudflareWorkerSummary>>,
    selectedWorkerId: androidx.compose.runtime.MutableState<String?>,
    activeWorkerDomain: androidx.compose.runtime.MutableState<String>
) {
    val cfToken = app.prefsManager.cloudflareToken ?: ""
    val cfAccountId = app.prefsManager.cloudflareAccountId ?: ""
    val savedSubdomain = app.prefsManager.cloudflareSubdomain ?: ""
    
    // This only fills an empty local value from prefs and never overwrites a subdomain the UI
    // already holds.
    if (savedSubdomain.isNotBlank() && currentCfSubdomain.value.isBlank()) {
        currentCfSubdomain.value = savedSubdomain
    }
    
    if (cfToken.isNotBlank() && cfAccountId.isNotBlank()) {
        isLoadingWorkers.value = true
        scope.launch {
            // Re-verify subdomain if not known
            if (currentCfSubdomain.value.isBlank()) {
                // A non-blank answer is saved to prefs as well as to local state, so later calls
                // and applySelectedWorker can fall back to it.
                val subRes = CloudflareApiClient.getSubdomain(cfToken, cfAccountId, app.prefsManager)
                if (subRes.getOrNull()?.isNotBlank() == true) {
                    val sub = subRes.getOrNull()!!
                    app.prefsManager.cloudflareSubdomain = sub
                    currentCfSubdomain.value = sub
                }
            }
            
            // A blank subdomain is passed as null rather than "", so the listing is asked for
            // workers without a subdomain.
            val result = CloudflareApiClient.listWorkers(cfToken, cfAccountId, currentCfSubdomain.value.ifBlank { null }, app.prefsManager)
            // The loading flag is cleared before the result is inspected, so the spinner stops on
            // both success and failure.
            isLoadingWorkers.value = false
            if (result.isSuccess) {
                val list = result.getOrThrow()
                cloudflareWorkers.value = list
                
                // The default pick happens only when nothing is selected and the list is
                // non-empty. A selection made earlier, or by a deployment, survives refreshes.
                if (selectedWorkerId.value == null && list.isNotEmpty()) {
                    selectedWorkerId.value = list.first().id
                    // If active domain is not set, default to first worker
                    if (activeWorkerDomain.value.isBlank()) {
                        val firstWorker = list.first()
                        // A domain the API reports wins. Otherwise the domain is built from the id
                        // and subdomain, for example id "alpha" with subdomain "acme" gives
                        // "alpha.acme.workers.dev". With no subdomain, the bare id "alpha" is
                        // used.
                        val targetDomain = firstWorker.fullDomain ?: if (currentCfSubdomain.value.isNotBlank()) {
                            "${firstWorker.id}.${currentCfSubdomain.value}.workers.dev"
                        } else {
                            firstWorker.id
                        }
                        
                        // Domains are compared ignoring case, so "Alpha.acme.workers.dev" reuses
                        // the existing profile instead of adding a second one.
                        val existingProfile = app.prefsManager.getCustomWorkers().find { 
                            it.domain.equals(targetDomain, ignoreCase = true) 
                        }
                        
                        val finalProfileId = if (existingProfile != null) {
                            existingProfile.id
                        } else {
                            val addResult = app.prefsManager.addCustomWorker(
                                name = firstWorker.id,
                                domain = targetDomain,
                                enabled = true,
                                recommendedConnections = 6
                            )
                            addResult.getOrNull()?.id ?: UUID.randomUUID().toString()
                        }
                        
                        // The profile is marked active first, then the config is pointed at the
                        // same domain with the default SOCKS5 worker turned off and saved. Only
                        // after that does the UI state change, so what is shown matches what was
                        // stored.
                        app.prefsManager.setActiveWorkerId(finalProfileId, markAutoSelected = true)
                        app.config.customCfDomain = targetDomain
                        app.config.useDefaultWorkerSocks5 = false
                        app.prefsManager.saveConfig(app.config)
                        activeWorkerDomain.value = targetDomain
                    }
                }
            } else {
                // On failure, only the list is emptied. The selection and active domain keep their
                // previous values.
                cloudflareWorkers.value = emptyList()
            }
        }
    } else {
        isLoadingWorkers.value = false
        cloudflareWorkers.value = emptyList()
    }
}

/**
 * Makes the given worker active. It uses the same domain rule and find-or-add profile logic as the
 * default pick in loadWorkersFromCloudflare, but it always applies, even when an active domain
 * already exists. It also updates the selection and gives a light haptic tick. All prefs and
 * config writes happen synchronously on the caller's thread.
 */
internal fun applySelectedWorker(
    app: DornelioApplication,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    currentCfSubdomain: androidx.compose.runtime.MutableState<String>,
    activeWorkerDomain: androidx.compose.runtime.MutableState<String>,
    selectedWorkerId: androidx.compose.runtime.MutableState<String?>,
    worker: CloudflareWorkerSummary
) {
    // When local state has no subdomain yet, the value saved in prefs is used. For example, with
    // "" locally and "acme" in prefs, worker "beta" becomes "beta.acme.workers.dev".
    val subdomain = currentCfSubdomain.value.ifBlank { app.prefsManager.cloudflareSubdomain ?: "" }
    val targetDomain = worker.fullDomain ?: if (subdomain.isNotBlank()) {
        "${worker.id}.${subdomain}.workers.dev"
    } else {
        worker.id
    }
    
    // Check if profile exists
    val existingProfile = app.prefsManager.getCustomWorkers().find { 
        // Matching ignores case, so selecting a worker that already has a profile does not add a
        // duplicate entry.
        it.domain.equals(targetDomain, ignoreCase = true) 
    }
    
    val finalProfileId = if (existingProfile != null) {
        existingProfile.id
    } else {
        val addResult = app.prefsManager.addCustomWorker(
            name = worker.id,
            domain = targetDomain,
            enabled = true,
            recommendedConnections = 6
        )
        addResult.getOrNull()?.id ?: UUID.randomUUID().toString()
    }
    
    app.prefsManager.setActiveWorkerId(finalProfileId, markAutoSelected = true)
    app.config.customCfDomain = targetDomain
    app.config.useDefaultWorkerSocks5 = false
    app.prefsManager.saveConfig(app.config)
    activeWorkerDomain.value = targetDomain
    selectedWorkerId.value = worker.id
    
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

/**
 * Deploys a new worker in stages. It returns early to open the auth dialog if credentials are
 * missing, the subdomain dialog if the subdomain is missing, or shows a toast if the bundled
 * script is blank. Otherwise it uploads the script, enables its workers.dev route, adds and
 * activates a profile for the new domain, and refreshes the list. Each remote failure stops the
 * sequence, clears isDeploying, and shows the error message.
 */
internal fun deployNewWorkerIn1Click(
    app: DornelioApplication,
    context: Context,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    scope: CoroutineScope,
    currentCfSubdomain: androidx.compose.runtime.MutableState<String>,
    showAuthDialog: androidx.compose.runtime.MutableState<Boolean>,
    pendingDeployAfterSubdomain: androidx.compose.runtime.MutableState<Boolean>,
    showSubdomainDialog: androidx.compose.runtime.MutableState<Boolean>,
    isDeploying: androidx.compose.runtime.MutableState<Boolean>,
    deployStepText: androidx.compose.runtime.MutableState<String>,
    activeWorkerDomain: androidx.compose.runtime.MutableState<String>,
    isLoadingWorkers: androidx.compose.runtime.MutableState<Boolean>,
    cloudflareWorkers: androidx.compose.runtime.MutableState<List<CloudflareWorkerSummary>>,
    selectedWorkerId: androidx.compose.runtime.MutableState<String?>
) {
    // Missing credentials read as empty strings, which sends the user to the auth dialog below.
    val cfToken = app.prefsManager.cloudflareToken ?: ""
    val cfAccountId = app.prefsManager.cloudflareAccountId ?: ""
    val subdomain = currentCfSubdomain.value.ifBlank { app.prefsManager.cloudflareSubdomain ?: "" }

    // Check if we are authorized
    if (cfToken.isBlank() || cfAccountId.isBlank()) {
        // Not authorized, show modal to authorize first!
        showAuthDialog.value = true
        return
    }

    // Check if we have a subdomain
    if (subdomain.isBlank()) {
        // The pending flag is set before the dialog opens, so that onSubdomainConfigured resumes
        // this deployment instead of only refreshing the list.
        pendingDeployAfterSubdomain.value = true
        showSubdomainDialog.value = true
        return
    }

    // Now we can deploy!
    val cleanName = CloudflareWorkerPayload.generateRandomWorkerName()
    val scriptContent = CloudflareWorkerPayload.getWorkerScript(context)

    if (scriptContent.isBlank()) {
        Toast.makeText(context, "Ошибка: исходный скрипт worker.js пуст", Toast.LENGTH_SHORT).show()
        return
    }

    // These are set before the coroutine starts, so the card swaps the deploy button for the
    // spinner on the same frame. That prevents a second tap from starting another deployment.
    isDeploying.value = true
    deployStepText.value = context.getString(com.dornelio.tgproxy.R.string.socks5_onboard_step1_deploying_step1)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)

    scope.launch {
        // Step 1
        val uploadRes = CloudflareApiClient.deployWorkerScript(cfToken, cfAccountId, cleanName, scriptContent, app.prefsManager)
        // If the upload fails, the later steps are skipped. The exception message is shown when
        // present, otherwise a fixed text.
        if (uploadRes.isFailure) {
            isDeploying.value = false
            val errMessage = uploadRes.exceptionOrNull()?.message ?: "Ошибка деплоя"
            Toast.makeText(context, errMessage, Toast.LENGTH_LONG).show()
            return@launch
        }

        // Step 2
        deployStepText.value = context.getString(com.dornelio.tgproxy.R.string.socks5_onboard_step1_deploying_step2)
        // Enablement runs only after a successful upload, because it refers to the same script
        // name.
        val subRes = CloudflareApiClient.enableWorkerSubdomain(cfToken, cfAccountId, cleanName, app.prefsManager)
        if (subRes.isFailure) {
            isDeploying.value = false
            val errMessage = subRes.exceptionOrNull()?.message ?: "Ошибка привязки домена"
            Toast.makeText(context, errMessage, Toast.LENGTH_LONG).show()
            return@launch
        }

        // Step 3: Finish, apply as active
        deployStepText.value = context.getString(com.dornelio.tgproxy.R.string.socks5_onboard_step1_deploying_step3)
        // Uses the subdomain captured before launch. For example, name "x" with subdomain "acme"
        // gives "x.acme.workers.dev".
        val finalDomain = "$cleanName.${subdomain}.workers.dev"

        // No lookup is done first, since the freshly generated name gives a new domain. This
        // differs from the find-or-add used for existing workers.
        val addResult = app.prefsManager.addCustomWorker(
            name = cleanName,
            domain = finalDomain,
            enabled = true,
            recommendedConnections = 6
        )
        val profile = addResult.getOrNull()
        val workerId = profile?.id ?: UUID.randomUUID().toString()

        app.prefsManager.setActiveWorkerId(workerId, markAutoSelected = true)
        app.config.customCfDomain = finalDomain
        app.config.useDefaultWorkerSocks5 = false
        app.prefsManager.saveConfig(app.config)

        activeWorkerDomain.value = finalDomain
        // Selection is set to the script name before the refresh below. Because the selection is
        // then non-null, the refresh's default pick does not replace it.
        selectedWorkerId.value = cleanName
        isDeploying.value = false
        Toast.makeText(
            context,
            context.getString(com.dornelio.tgproxy.R.string.socks5_onboard_step1_deploy_success),
            Toast.LENGTH_SHORT
        ).show()

        // Refresh worker list
        loadWorkersFromCloudflare(
            app, scope, currentCfSubdomain, isLoadingWorkers, cloudflareWorkers, selectedWorkerId, activeWorkerDomain
        )
    }
}

/**
 * The onboarding card in three steps. Step 1 lists the account's workers (or asks to sign in to
 * Cloudflare, or for a workers.dev subdomain first) and deploys a new one in one click; step 2
 * tells what the worker uplink gives; step 3 where to manage it, and finishing opens the worker
 * manager.
 */
@Composable
internal fun Socks5OnboardingDialogContent(
    onDismiss: () -> Unit,
    currentStep: MutableIntState,
    isLoadingWorkers: MutableState<Boolean>,
    cloudflareWorkers: MutableState<List<CloudflareWorkerSummary>>,
    currentCfSubdomain: MutableState<String>,
    activeWorkerDomain: MutableState<String>,
    selectedWorkerId: MutableState<String?>,
    app: DornelioApplication,
    haptic: HapticFeedback,
    isDeploying: MutableState<Boolean>,
    deployStepText: MutableState<String>,
    isAuthed: State<Boolean>,
    showAuthDialog: MutableState<Boolean>,
    showSubdomainDialog: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    pendingDeployAfterSubdomain: MutableState<Boolean>,
    onOpenWorkerManager: () -> Unit
) {
    // Width fills the dialog minus 20dp on each side, capped at 520dp, and the content scrolls so
    // that long steps fit on short screens.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).widthIn(max = 520.dp),
        shape = RoundedCornerShape(24.dp),
        color = Color(0xFF0B0B0B),
        border = BorderStroke(1.dp, amoledBorder)
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The badge shows progress as "step/3", for example "1/3" on the first step.
            DornelioBottomSheetHeader(
                title = stringResource(R.string.socks5_onboard_title),
                onClose = onDismiss,
                badgeText = "${currentStep.intValue}/3",
                badgeColor = CloudflareOrange
            )
            // Only 1 and 2 are matched explicitly. Any other value, including 3, shows the final
            // step.
            when (currentStep.intValue) {
                1 -> {
                    OnboardingStepTexts(R.string.socks5_onboard_step1_title, R.string.socks5_onboard_step1_desc)
                    // Signed in without a subdomain shows the subdomain prompt. A known subdomain
                    // shows its workers.dev label. Not signed in with no subdomain shows neither.
                    if (isAuthed.value && currentCfSubdomain.value.isBlank()) {
                        // The helper returns a composable lambda, which is invoked immediately
                        // inside the card.
                        OnboardingCard { Socks5OnboardingSubdomainContent(haptic, showSubdomainDialog)() }
                    } else if (currentCfSubdomain.value.isNotBlank()) {
                        Text(
                            stringResource(R.string.socks5_onboard_subdomain_active_label) + " " +
                                "${currentCfSubdomain.value}.workers.dev",
                            color = textMuted, fontSize = 11.5.sp, fontFamily = FontFamily.Monospace
                        )
                    }
                    OnboardingCard {
                        Socks5OnboardingStep1Content(
                            isLoadingWorkers, cloudflareWorkers, currentCfSubdomain, activeWorkerDomain,
                            selectedWorkerId, app, haptic
                        )()
                    }
                    // While a deployment runs, the deploy button is replaced by the spinner and
                    // step label, so it cannot be pressed again until isDeploying is false.
                    if (isDeploying.value) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = CloudflareOrange, strokeWidth = 2.dp)
                            Text(deployStepText.value, color = textWhite, fontSize = 12.sp)
                        }
                    } else {
                        OnboardingButton(stringResource(R.string.socks5_onboard_step1_btn_deploy), CloudflareOrange) {
                            deployNewWorkerIn1Click(
                                app = app, context = context, haptic = haptic, scope = scope,
                                currentCfSubdomain = currentCfSubdomain, showAuthDialog = showAuthDialog,
                                pendingDeployAfterSubdomain = pendingDeployAfterSubdomain,
                                showSubdomainDialog = showSubdomainDialog, isDeploying = isDeploying,
                                deployStepText = deployStepText, activeWorkerDomain = activeWorkerDomain,
                                isLoadingWorkers = isLoadingWorkers, cloudflareWorkers = cloudflareWorkers,
                                selectedWorkerId = selectedWorkerId
                            )
                        }
                    }
                    // Moving on does not wait for a deployment or require a selected worker. Any
                    // coroutine already launched keeps running in the shared scope.
                    OnboardingButton(stringResource(R.string.socks5_onboard_step1_btn_next), activeGreenLed) {
                        currentStep.intValue = 2
                    }
                }
                2 -> {
                    Text(stringResource(R.string.socks5_onboard_step2_title), color = textWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    OnboardingStepTexts(R.string.socks5_onboard_step2_features_title, R.string.socks5_onboard_step2_features_desc)
                    OnboardingStepTexts(R.string.socks5_onboard_step2_swipe_title, R.string.socks5_onboard_step2_swipe_desc)
                    // Steps 2 and 3 change only currentStep, so returning to step 1 shows the same
                    // list and selection as before.
                    OnboardingButton(stringResource(R.string.socks5_onboard_step2_btn_next), activeGreenLed) { currentStep.intValue = 3 }
                    OnboardingButton(stringResource(R.string.socks5_onboard_step2_btn_back), textMuted) { currentStep.intValue = 1 }
                }
                else -> {
                    Text(stringResource(R.string.socks5_onboard_step3_title), color = textWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    OnboardingStepTexts(R.string.socks5_onboard_step3_why_title, R.string.socks5_onboard_step3_why_desc)
                    OnboardingStepTexts(R.string.socks5_onboard_step3_where_title, R.string.socks5_onboard_step3_where_desc)
                    // Finishing does not call onDismiss or change the step. Closing the onboarding
                    // is left to onOpenWorkerManager.
                    OnboardingButton(stringResource(R.string.socks5_onboard_step3_btn_finish), activeGreenLed) {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onOpenWorkerManager()
                    }
                }
            }
        }
    }
}

/**
 * Takes string resource ids: a bold title with a muted description beneath it.
 */
@Composable
private fun OnboardingStepTexts(title: Int, desc: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(title), color = textWhite, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
        Text(stringResource(desc), color = textMuted, fontSize = 11.5.sp, lineHeight = 16.sp)
    }
}

/**
 * Bordered, transparent-filled frame that fills the available width.
 */
@Composable
private fun OnboardingCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, amoledBorder),
        content = content
    )
}

/**
 * One color gives the whole style: the fill uses it at alpha 0.15, the border at 0.6, and the
 * label at full strength. The click is handled through springPress on the clipped 44dp-high
 * surface.
 */
@Composable
private fun OnboardingButton(label: String, color: Color, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp)).springPress(onClick),
        shape = RoundedCornerShape(12.dp),
        color = color.copy(alpha = 0.15f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.6f))
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
