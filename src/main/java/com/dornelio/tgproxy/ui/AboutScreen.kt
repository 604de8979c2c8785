/*
 * Draws the About page as one scrolling column of tappable rows. The signature status and
 * installed version are computed once and remembered. The build row is green only for an official
 * release, and only a non-official status forwards its tap. The update row starts
 * checkForUpdatesFromAbout in the screen's coroutine scope and blocks repeat taps with
 * isCheckingUpdate. The remaining rows call the given callbacks or the share sheet.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.UpdateManager
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBackground
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.util.SignatureStatus
import com.dornelio.tgproxy.util.SignatureVerifier
import com.dornelio.tgproxy.util.shareApp
import kotlinx.coroutines.launch

/**
 * About the app: version and build check, check for updates, the hall of fame, the Telegram
 * channel and sharing the app. A build that is not official opens the unofficial-build dialog.
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onOpenUpdate: () -> Unit,
    onOpenHallOfFame: () -> Unit,
    onOpenTelegramChannel: () -> Unit,
    onOpenUnofficialInfo: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While true, the update row shows the checking label and further taps do nothing. Nothing on
    // this screen sets it back to false; only checkForUpdatesFromAbout, which receives it, can.
    val isCheckingUpdate = remember { mutableStateOf(false) }
    // remember without keys runs the verification once when the screen enters composition, not on
    // every recomposition.
    val status = remember { SignatureVerifier.verify(context) }
    val version = remember { UpdateManager.installedVersionName(context) }
    // The status and navigation bar paddings come before verticalScroll, so the scrolled content
    // stays clear of the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(amoledBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.ic_arrow_left), stringResource(R.string.action_back), tint = textWhite, modifier = Modifier.size(22.dp))
            }
            Text(stringResource(R.string.about_title), color = textWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Text("v$version", color = textMuted, fontSize = 13.sp)
        // DEBUG_BUILD gets its own label but still counts as not official, so it shows red and its
        // tap opens the unofficial info.
        val official = status == SignatureStatus.OFFICIAL_RELEASE
        AboutRow(
            text = stringResource(
                when (status) {
                    SignatureStatus.OFFICIAL_RELEASE -> R.string.about_build_official
                    SignatureStatus.DEBUG_BUILD -> R.string.about_build_debug
                    else -> R.string.about_build_unofficial
                },
            ),
            color = if (official) activeGreenLed else Color(0xFFFF3B3B),
        ) { if (!official) onOpenUnofficialInfo() }
        // The flag is set before the launch, so a second tap in the same frame finds it already
        // true and starts nothing.
        AboutRow(stringResource(if (isCheckingUpdate.value) R.string.update_btn_checking else R.string.update_btn_check_updates)) {
            if (!isCheckingUpdate.value) {
                isCheckingUpdate.value = true
                scope.launch { checkForUpdatesFromAbout(context, isCheckingUpdate, onOpenUpdate) }
            }
        }
        // These rows only forward to navigation callbacks given by the caller.
        AboutRow(stringResource(R.string.about_hall_of_fame), onClick = onOpenHallOfFame)
        AboutRow(stringResource(R.string.tg_channel_topbar_title), onClick = onOpenTelegramChannel)
        AboutRow(stringResource(R.string.about_share_app)) { context.shareApp() }
    }
}

/**
 * Shared row style: a full-width translucent card with a thin border; springPress supplies both
 * the press effect and the click.
 */
@Composable
private fun AboutRow(text: String, color: Color = textWhite, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().springPress(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = Color.White.copy(alpha = 0.04f),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.10f)),
    ) {
        Text(text, color = color, fontSize = 14.sp, modifier = Modifier.padding(14.dp))
    }
}
