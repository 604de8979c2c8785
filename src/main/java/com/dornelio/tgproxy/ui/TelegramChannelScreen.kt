/*
 * Shows a screen that points the user to a Telegram channel and offers three actions: open the
 * channel, support the project, and copy the channel link. TelegramChannelScreen owns all
 * behaviour. It builds the action lambdas, picks the accent colour, and holds the local
 * donation-dialog flag, then passes them down to three stateless composables that only draw and
 * forward taps. The channel card and the action dock share the same copy lambda, so both copy
 * targets put the same text on the clipboard. Layout depends on system-bar insets so the scrolling
 * content starts below the transparent top bar that is drawn over it.
 */
package com.dornelio.tgproxy.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.adaptiveContainerWidth
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.fourWayFadingEdges
import com.dornelio.tgproxy.ui.theme.screenPerimeterVignette
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * The web address used both as the fallback target when the app scheme cannot be opened and as the
 * text placed on the clipboard.
 */
private const val TELEGRAM_CHANNEL_URL = "https://t.me/example_channel"
/**
 * Display-only text for the handle pill. Tapping the pill copies TELEGRAM_CHANNEL_URL, not this
 * handle.
 */
private const val TELEGRAM_CHANNEL_HANDLE = "@example_channel"

/**
 * onBack is called after a tap haptic when the top-bar back button is pressed. When onDonateClick
 * is null, the donate action opens a DonationDialog owned by this screen instead of delegating to
 * the caller.
 */
@Composable
fun TelegramChannelScreen(
    onBack: () -> Unit,
    onDonateClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // remember keeps the same manager reference across recompositions, so the flow below is not
    // re-requested on each pass.
    val prefs = remember { DornelioApplication.instance.prefsManager }
    // collectAsState is called without an initial value, which compiles only for a StateFlow, so
    // the current theme flag is available on the first frame.
    val isCustomTheme by prefs.isCustomThemeEnabledFlow().collectAsState()
    val customAccent = LocalProtocolColors.current.primary

    // With the custom theme on, every accent on the screen follows the theme's primary colour.
    // Otherwise a fixed colour is used, and it is passed to all three child composables.
    val cyanAccent = if (isCustomTheme) customAccent else Color(0xFF26A5E4)
    // Lives only in this composition, so the dialog closes if the screen leaves the composition.
    var showDonationDialog by remember { mutableStateOf(false) }

    // The dialog is composed only while the flag is true. Its dismiss callback clears the flag,
    // which removes it on the next recomposition.
    if (showDonationDialog) {
        DonationDialog(onDismiss = { showDonationDialog = false })
    }

    // Tries the Telegram app scheme first. startActivity throws when no activity can handle an
    // intent, and that is what routes control into the catch branch.
    val onOpenChannel = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        val tgIntent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_channel")).apply {
            // NEW_TASK allows the launch to succeed even when the context is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            // Any exception here, not only a missing handler, leads to the web-link fallback
            // below.
            context.startActivity(tgIntent)
        } catch (e: Exception) {
            // Telegram app not installed: fall back to the web link
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_CHANNEL_URL)).apply {
                    // Same flag as the first intent so the fallback launches under the same
                    // conditions.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            )
        }
    }

    // The caller's handler wins when supplied. For example, a null onDonateClick sets
    // showDonationDialog to true, and that recomposes the screen with the dialog at the top of
    // this function.
    val onDonate: () -> Unit = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        if (onDonateClick != null) onDonateClick()
        else showDonationDialog = true
    }

    // Also wired to the handle pill in the business card. Both copy the full channel URL and show
    // the same short toast as confirmation.
    val onCopyLink = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Telegram Channel", TELEGRAM_CHANNEL_URL)
        clipboardManager.setPrimaryClip(clip)
        Toast.makeText(context, context.getString(R.string.tg_toast_link_copied), Toast.LENGTH_SHORT).show()
        Unit
    }

    // Insets are read once per composition and feed both the vignette margins and the column
    // padding, so the content and the edge effect line up with the system bars.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // The Box stacks its children in order, so the TopAppBar declared after the Column is drawn on
    // top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .screenPerimeterVignette(
                topPadding = topInset + 48.dp,
                bottomPadding = bottomInset + 36.dp,
                edgeSoftness = 18.dp,
                intensity = 0.65f,
                streakSize = 0.45f,
                streakThickness = 0.28f
            ),
        contentAlignment = Alignment.Center
    ) {
        // The padding comes before verticalScroll, so it stays fixed around the scrolling viewport
        // rather than scrolling away. The top padding of topInset plus 56dp keeps the first card
        // clear of the status bar and the overlaid app bar.
        Column(
            modifier = Modifier
                .adaptiveContainerWidth(maxWidth = 440.dp)
                .fourWayFadingEdges(
                    topFade = 16.dp,
                    bottomFade = 20.dp,
                    startFade = 10.dp,
                    endFade = 10.dp
                )
                .padding(horizontal = 20.dp)
                .padding(
                    top = topInset + 56.dp,
                    bottom = bottomInset + 16.dp
                )
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The card's handle pill receives the same copy lambda as the dock's copy button.
            TelegramBusinessCard(
                cyanAccent = cyanAccent,
                onCopyHandle = onCopyLink
            )

            // The dock only forwards taps. All haptics, intents and clipboard work happen in the
            // lambdas built above.
            TelegramActionDock(
                cyanAccent = cyanAccent,
                onOpenChannel = onOpenChannel,
                onDonate = onDonate,
                onCopyLink = onCopyLink
            )

            TelegramSecurityNoticeCard(accentColor = cyanAccent)
        }

        // The title is empty and the container transparent, so only the back icon shows over the
        // scrolling content. Its onClick runs the tap feedback before onBack, so the feedback is
        // issued before navigation leaves the screen.
        TopAppBar(
            title = {},
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(),
            navigationIcon = {
                IconButton(
                    onClick = {
                        HapticHelper.performTapClick(context)
                        onBack()
                    }
                ) { DornelioIcon(R.drawable.ic_arrow_left, Modifier.size(22.dp), stringResource(R.string.action_back), textWhite) }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
    }
}

/**
 * Stateless card. It draws the channel icon, title, handle pill, description and giveaway note,
 * and reports taps on the pill through onCopyHandle.
 */
@Composable
private fun TelegramBusinessCard(
    cyanAccent: Color,
    onCopyHandle: () -> Unit
) {
    // The border uses the accent at 40 percent alpha. The clip and border share an 18dp shape so
    // the outline follows the clipped corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.Transparent)
            .border(1.dp, cyanAccent.copy(alpha = 0.4f), RoundedCornerShape(18.dp))
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A fixed 48dp circular frame keeps the 22dp icon centred regardless of the icon's own
            // bounds.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color.Transparent)
                    .border(
                        width = 1.2.dp,
                        color = cyanAccent.copy(alpha = 0.5f),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                DornelioIcon(R.drawable.ic_telegram, modifier = Modifier.size(22.dp), tint = cyanAccent)
            }

            Text(
                text = stringResource(R.string.tg_channel_card_title),
                color = textWhite,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            // springPress is applied before padding, so the padded area around the handle text is
            // part of the pressable region.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Transparent)
                    .border(
                        1.dp,
                        cyanAccent.copy(alpha = 0.4f),
                        RoundedCornerShape(12.dp)
                    )
                    .springPress(onClick = onCopyHandle)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A small 6dp dot in activeGreenLed sits beside the handle text.
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(activeGreenLed)
                    )
                    Text(
                        text = TELEGRAM_CHANNEL_HANDLE,
                        color = cyanAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // Horizontal padding of 4dp keeps wrapped description lines slightly inside the card's
            // own 16dp padding.
            Text(
                text = stringResource(R.string.tg_channel_hero_desc),
                color = textMuted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 4.dp)
            )

            // Uses the neutral amoledBorder instead of the accent, which sets the giveaway note
            // apart from the accent-outlined elements above it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Transparent)
                    .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                DornelioIcon(R.drawable.ic_info_circle, modifier = Modifier.size(14.dp), tint = cyanAccent)
                Text(
                    text = stringResource(R.string.tg_channel_giveaway_note),
                    color = textMuted,
                    fontSize = 11.sp,
                    lineHeight = 15.sp
                )
            }
        }
    }
}

/**
 * Stateless column of three full-width buttons. Their heights step down from 44dp to 42dp to 40dp,
 * and each forwards its tap to one of the supplied lambdas.
 */
@Composable
private fun TelegramActionDock(
    cyanAccent: Color,
    onOpenChannel: () -> Unit,
    onDonate: () -> Unit,
    onCopyLink: () -> Unit
) {
    // Start alignment has no visible effect because every child fills the width.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The open-channel button is the only one outlined with the full-opacity accent.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Transparent)
                .border(1.dp, cyanAccent, RoundedCornerShape(12.dp))
                .springPress(onClick = onOpenChannel),
            contentAlignment = Alignment.Center
        ) {
            // The icon, label and chevron are centred as a group by the Box, while the spacers set
            // fixed gaps between them.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                DornelioIcon(R.drawable.ic_telegram, modifier = Modifier.size(16.dp), tint = cyanAccent)
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.tg_action_open_channel),
                    color = textWhite,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(6.dp))
                DornelioIcon(R.drawable.ic_chevron_right, modifier = Modifier.size(14.dp), tint = cyanAccent)
            }
        }

        // The donate button uses activeGreenLed at half alpha instead of the accent, so it keeps
        // the same colour when the custom theme changes the accent.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Transparent)
                .border(1.dp, activeGreenLed.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .springPress(onClick = onDonate),
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                DornelioIcon(R.drawable.ic_donate, modifier = Modifier.size(16.dp), tint = activeGreenLed)
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.tg_action_support_project),
                    color = textWhite,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(6.dp))
                // The chevron is dimmed to 70 percent alpha relative to the leading icon.
                DornelioIcon(R.drawable.ic_chevron_right, modifier = Modifier.size(14.dp), tint = activeGreenLed.copy(alpha = 0.7f))
            }
        }

        // The copy button uses muted colours and a smaller, semi-bold label.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Transparent)
                .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                .springPress(onClick = onCopyLink),
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                DornelioIcon(R.drawable.ic_copy, modifier = Modifier.size(14.dp), tint = textMuted)
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.tg_action_copy_link),
                    color = textMuted,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Stateless informational card with no tap handling. It only draws the shield icon and two text
 * resources.
 */
@Composable
private fun TelegramSecurityNoticeCard(
    accentColor: Color
) {
    // The border uses amoledBorder, while the accent is applied only to the icon circle inside.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Transparent)
            .border(
                width = 1.dp,
                color = amoledBorder,
                shape = RoundedCornerShape(16.dp)
            )
            .padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A fixed 36dp circle, so the text column beside it gets a predictable remaining
            // width.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.Transparent)
                    .border(1.dp, accentColor.copy(alpha = 0.5f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                DornelioIcon(R.drawable.ic_shield, modifier = Modifier.size(17.dp), tint = accentColor)
            }

            // weight(1f) gives the text column all width left after the icon and the 12dp gap, so
            // long descriptions wrap instead of pushing past the card edge.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = stringResource(R.string.tg_security_notice_title),
                    color = textWhite,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = stringResource(R.string.tg_security_notice_desc),
                    color = textMuted,
                    fontSize = 11.5.sp,
                    lineHeight = 16.sp
                )
            }
        }
    }
}
