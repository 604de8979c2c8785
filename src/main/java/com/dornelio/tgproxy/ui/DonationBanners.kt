package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledSurface
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Home's donation prompt. "Donate" opens the donation dialog and reports onDonate when it closes;
 * "later" and "don't show again" report at once.
 */
@Composable
fun DonationBanner(onDonate: () -> Unit, onLater: () -> Unit, onDismissForever: () -> Unit) {
    val showDialog = remember { mutableStateOf(false) }
    if (showDialog.value) {
        DonationDialog(onDismiss = {
            showDialog.value = false
            onDonate()
        })
    }
    PromoBannerCard(
        iconRes = R.drawable.ic_heart,
        title = stringResource(R.string.donate_banner_title),
        desc = stringResource(R.string.donate_banner_desc),
    ) {
        TextButton(onClick = onDismissForever) { Text(stringResource(R.string.donate_banner_btn_never), color = textMuted, fontSize = 12.sp) }
        TextButton(onClick = onLater) { Text(stringResource(R.string.donate_banner_btn_later), color = textWhite, fontSize = 12.sp) }
        TextButton(onClick = { showDialog.value = true }) {
            Text(stringResource(R.string.donate_banner_btn_donate), color = activeGreenLed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The one-time "is the app worth it?" prompt. "Sure" answers it; "support" opens the donation
 * dialog and reports onOpenDonation when it closes.
 */
@Composable
fun ValueStarBanner(onSure: () -> Unit, onOpenDonation: () -> Unit) {
    val showDialog = remember { mutableStateOf(false) }
    if (showDialog.value) {
        DonationDialog(onDismiss = {
            showDialog.value = false
            onOpenDonation()
        })
    }
    PromoBannerCard(
        iconRes = R.drawable.ic_star,
        title = stringResource(R.string.value_banner_title),
        desc = stringResource(R.string.value_banner_desc),
    ) {
        TextButton(onClick = onSure) { Text(stringResource(R.string.value_banner_btn_sure), color = textWhite, fontSize = 12.sp) }
        TextButton(onClick = { showDialog.value = true }) {
            Text(stringResource(R.string.value_banner_btn_donate), color = activeGreenLed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun PromoBannerCard(iconRes: Int, title: String, desc: String, actions: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(16.dp),
        color = amoledSurface,
        border = BorderStroke(1.dp, activeGreenLed.copy(alpha = 0.35f)),
    ) {
        Column(Modifier.padding(start = 14.dp, end = 6.dp, top = 12.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(painterResource(iconRes), contentDescription = null, tint = activeGreenLed, modifier = Modifier.size(20.dp))
                Text(title, color = textWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Text(desc, color = textMuted, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.padding(top = 4.dp, end = 8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { actions() }
        }
    }
}

