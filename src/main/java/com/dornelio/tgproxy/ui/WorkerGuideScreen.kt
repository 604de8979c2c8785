/*
 * Shows the manual guide to setting up a Cloudflare worker as one lazy list. The list holds a
 * header card offering the one-click deploy, three dashboard steps, the worker script, two
 * finishing steps and the FAQ. Step cards show an open or copy button only where their data
 * carries a label. The action helpers either open the Workers dashboard in the browser or copy the
 * bundled script to the clipboard. The header's deploy button sets a remembered flag that shows
 * the SOCKS5 onboarding dialog; choosing the worker manager there closes it and leaves the guide
 * through onBack.
 */
package com.dornelio.tgproxy.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.cloudflare.CloudflareWorkerPayload
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/** One step of the guide: its texts and the labels of its open and copy buttons (none where null). */
internal class GuideStepData(@StringRes val title: Int, @StringRes val desc: Int, @StringRes val openLabel: Int? = null, @StringRes val copyLabel: Int? = null)

/** One question of the guide's FAQ and its answer. */
internal class GuideFaqData(@StringRes val question: Int, @StringRes val answer: Int)

// The dashboard steps open the Cloudflare dashboard; the script steps copy the worker script.
internal fun StepItemCardActionOne(haptic: HapticFeedback, context: Context) = OpenDashboardAction(haptic, context)
internal fun StepItemCardActionTwo(haptic: HapticFeedback, context: Context) = CopyWorkerScriptAction(haptic, context)
internal fun StepItemCardActionThree(haptic: HapticFeedback, context: Context) = OpenDashboardAction2(haptic, context)
internal fun StepItemCardActionFour(haptic: HapticFeedback, context: Context) = CopyWorkerScriptAction2(haptic, context)

/** Puts the worker script (the app's asset) on the clipboard. */
internal fun copyWorkerScript(haptic: HapticFeedback, context: Context) {
    /**
     * A long-press haptic marks the copy; the dashboard link uses the lighter text-handle tick.
     */
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * The clip is labelled worker.js; its text is fetched through CloudflareWorkerPayload on every
     * copy rather than cached here.
     */
    clipboard.setPrimaryClip(ClipData.newPlainText("worker.js", CloudflareWorkerPayload.getWorkerScript(context)))
    /**
     * The toast confirms the copy after the clip is set.
     */
    Toast.makeText(context, R.string.wm_guide_copied_toast, Toast.LENGTH_SHORT).show()
}

/** Opens the Cloudflare dashboard's Workers page in the browser. */
internal fun openDashboard(haptic: HapticFeedback, context: Context) {
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // Any failure to start the activity, such as no app able to open the link, is swallowed, so
    // the tap then does nothing beyond the haptic.
    runCatching {
        // NEW_TASK lets the view intent start from a context that need not be an activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://dash.cloudflare.com/?to=/:account/workers-and-pages")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Draws one guide step: title, description, and its optional open and copy buttons in the protocol
 * color.
 */
@Composable
internal fun StepItemCard(step: GuideStepData, activeProtoColor: Color, onOpenTarget: () -> Unit, onCopyAll: () -> Unit) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(step.title), color = textWhite, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
        Text(stringResource(step.desc), color = textMuted, fontSize = 11.5.sp, lineHeight = 16.sp)
        Row {
            // Each button appears only when its label is set, so a step with neither, like the
            // second dashboard step, shows only its texts.
            step.openLabel?.let { TextButton(onClick = onOpenTarget) { Text(stringResource(it), color = activeProtoColor, fontSize = 12.sp) } }
            step.copyLabel?.let { TextButton(onClick = onCopyAll) { Text(stringResource(it), color = activeProtoColor, fontSize = 12.sp) } }
        }
    }
}

/**
 * Returns a composable lambda rather than being one, so a FAQ card's content can be passed around
 * as a value.
 */
internal fun GuideFaqContentLambda(faq: GuideFaqData): @Composable () -> Unit = {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(faq.question), color = textWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(stringResource(faq.answer), color = textMuted, fontSize = 11.5.sp, lineHeight = 16.sp)
    }
}

/** The guide card's body: what the guide is for, and the one-click deploy instead of the manual steps. */
@Composable
internal fun WorkerGuideScreenCardContent(activeProtoColor: Color, haptic: HapticFeedback, context: Context, showDeployConfirmDialog: MutableState<Boolean>) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.wm_guide_header_title), color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.wm_guide_header_subtitle), color = textMuted, fontSize = 11.5.sp)
        // Only sets the flag after the haptic; the dialog itself is shown by WorkerGuideScreen.
        TextButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); showDeployConfirmDialog.value = true }) {
            Text(stringResource(R.string.socks5_onboard_step1_btn_deploy), color = activeProtoColor, fontSize = 12.sp)
        }
    }
}

/** The manual worker guide: the steps in the dashboard, the script to paste, and the FAQ. */
@Composable
fun WorkerGuideScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val activeProtoColor = LocalProtocolColors.current.primary
    val showDeployConfirmDialog = remember { mutableStateOf(false) }
    // Remembered once: the first step carries the open label, the third the copy label, and the
    // second neither.
    val dashboardSteps = remember {
        listOf(
            GuideStepData(R.string.wm_guide_step1_title, R.string.wm_guide_step1_desc, openLabel = R.string.wm_guide_step1_btn),
            GuideStepData(R.string.wm_guide_step2_title, R.string.wm_guide_step2_desc),
            GuideStepData(R.string.wm_guide_step3_title, R.string.wm_guide_step3_desc, copyLabel = R.string.wm_guide_step3_btn_copy),
        )
    }
    val finishSteps = remember {
        listOf(
            GuideStepData(R.string.wm_guide_step4_title, R.string.wm_guide_step4_desc),
            GuideStepData(R.string.wm_guide_step5_title, R.string.wm_guide_step5_desc),
        )
    }
    val faqs = remember { listOf(GuideFaqData(R.string.wm_guide_faq1_q, R.string.wm_guide_faq1_a), GuideFaqData(R.string.wm_guide_faq2_q, R.string.wm_guide_faq2_a)) }
    // Fetched once while the screen stays composed and handed to the script item.
    val script = remember { CloudflareWorkerPayload.getWorkerScript(context) }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { DornelioIcon(id = R.drawable.ic_arrow_left, contentDescription = stringResource(R.string.action_back), tint = textWhite, modifier = Modifier.size(22.dp)) }
            Text(stringResource(R.string.wm_tab_guide), color = textWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // Items in order: header card, dashboard steps, script, finishing steps, FAQ.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item(content = WorkerGuideCardItem(activeProtoColor, haptic, context, showDeployConfirmDialog))
            // The key lambdas use the prefixes step, finish and faq, so index-based keys from the
            // three lists cannot collide within the one LazyColumn.
            items(dashboardSteps.size, GuideStepKeyOne({ i, _ -> "step$i" }, dashboardSteps)::invoke, GuideStepTypeOne(dashboardSteps)) {
                GuideStepContentOne(dashboardSteps, activeProtoColor, haptic, context)(this, it)
            }
            // WorkerGuideScriptSelection(script) yields a composable that is invoked at once with
            // ().
            item { WorkerGuideScriptSelection(script)() }
            items(finishSteps.size, GuideStepKeyTwo({ i, _ -> "finish$i" }, finishSteps)::invoke, GuideStepTypeTwo(finishSteps)) {
                GuideStepContentTwo(finishSteps, activeProtoColor, haptic, context)(this, it)
            }
            items(faqs.size, GuideFaqKey({ i, _ -> "faq$i" }, faqs)::invoke, GuideFaqType(faqs)) { GuideFaqContent(faqs)(this, it) }
        }
    }
    // Shown above the guide while the flag is set; plain dismissal only clears the flag and keeps
    // the guide open.
    if (showDeployConfirmDialog.value) {
        // Finishing it goes back to the worker manager the guide was opened from.
        Socks5OnboardingDialog(onDismiss = { showDeployConfirmDialog.value = false }, onOpenWorkerManager = {
            showDeployConfirmDialog.value = false
            onBack()
        })
    }
}
