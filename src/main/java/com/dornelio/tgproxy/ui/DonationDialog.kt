package com.dornelio.tgproxy.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.animation.core.Animatable
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledSurface
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Full-screen donation dialog: pick a method, then the warning (unless the user chose to skip it)
 * and the method's link. A tap on the dim backdrop closes the warning first, then the dialog.
 */
@Composable
fun DonationDialog(onDismiss: () -> Unit, onProceed: () -> Unit = {}) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val app = context.applicationContext as DornelioApplication
    val showWarningSheet = remember { mutableStateOf(false) }
    val selectedMethod = remember { mutableStateOf<DonationMethod?>(null) }
    val safeBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 12.dp
    Dialog(
        onDismissRequest = { if (showWarningSheet.value) showWarningSheet.value = false else onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.86f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    if (showWarningSheet.value) showWarningSheet.value = false else onDismiss()
                },
        ) {
            val backdrop = DonationDialogBackdrop(
                safeBottomPadding, haptic, onDismiss, showWarningSheet, selectedMethod, app, context, onProceed,
            )
            with(backdrop) { Content() }
        }
    }
}

/** One payment method: tap selects it (and shows its description and link), the link donates. */
@Composable
internal fun DonationMethodCard(
    method: DonationMethod,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onDonate: () -> Unit,
) {
    val bounceOffsetY = remember { Animatable(0f) }
    LaunchedEffect(isSelected) {
        if (isSelected) {
            bounceOffsetY.snapTo(-6f)
            donationCardBounce(bounceOffsetY)
        }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(0, bounceOffsetY.value.dp.roundToPx()) }
            .springPress(onClick = onSelect),
        shape = RoundedCornerShape(14.dp),
        color = if (isSelected) activeGreenLed.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.03f),
        border = BorderStroke(1.dp, if (isSelected) activeGreenLed else Color.White.copy(alpha = 0.10f)),
    ) {
        Column(Modifier.padding(14.dp).animateContentSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(id = method.iconRes),
                    contentDescription = null,
                    tint = Color.Unspecified,
                    modifier = Modifier.size(26.dp),
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = stringResource(method.titleRes),
                    color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            if (isSelected) DonationMethodCardContent(method = method, onOpenLink = onDonate)
        }
    }
}

/** Full-screen dim behind the warning panel; a tap on it closes the warning. */
@Composable
internal fun DonationWarningSheet(onDismiss: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
    )
}

/**
 * The warning before leaving for a payment page: where the link goes, "don't ask again", open or
 * cancel. onProceed gets whether "don't ask again" was ticked.
 */
@Composable
internal fun DonateWarningSheetContent(
    method: DonationMethod,
    onDismiss: () -> Unit,
    onProceed: (Boolean) -> Unit,
) {
    val doNotAskAgain = remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
        shape = RoundedCornerShape(20.dp),
        color = amoledSurface,
        border = BorderStroke(1.dp, activeGreenLed.copy(alpha = 0.35f)),
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.donate_warning_title), color = textWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.donate_warning_desc, method.displayUrl), color = textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            Row(
                modifier = Modifier.clickable { doNotAskAgain.value = !doNotAskAgain.value },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = doNotAskAgain.value,
                    onCheckedChange = { doNotAskAgain.value = it },
                    colors = CheckboxDefaults.colors(checkedColor = activeGreenLed),
                )
                Text(stringResource(R.string.donate_warning_dont_ask), color = textWhite, fontSize = 13.sp)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.donate_warning_cancel), color = textMuted)
                }
                TextButton(onClick = { onProceed(doNotAskAgain.value) }) {
                    Text(stringResource(R.string.action_open_link), color = activeGreenLed, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Opens [url] in the browser, then runs onProceed (if any) and closes the dialog. */
internal fun openExternalUrl(context: Context, onProceed: (() -> Unit)?, onDismiss: () -> Unit, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
    }
    onProceed?.invoke()
    onDismiss()
}
