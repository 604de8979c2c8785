/*
 * Stateless composables for the home toolbar: each reads only its parameters (protocol colours,
 * the sleep timer state, an update flag), and the badge and capsule report taps through callbacks,
 * leaving navigation to the caller. The icon helpers wrap DornelioIcon with a fixed size, content
 * description and tint, so any row can place them. scrollToTargetPage is a suspend function, so it
 * has to run in a coroutine, for instance one launched from a tap handler, and it returns once the
 * pager animation is over.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.SleepTimerState
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.amoledSurfaceLow
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

// The home toolbar's icons, its version badge and the channel capsule (HomeScreenBody lays them
// out). Toolbar icons are 20 dp in muted white; the timer and snake icons take the protocol accent.

@Composable
internal fun logsIcon() {
    DornelioIcon(R.drawable.ic_logs, Modifier.size(20.dp), "Logs", textWhite.copy(alpha = 0.85f))
}

@Composable
internal fun historyIcon() {
    DornelioIcon(R.drawable.ic_history, Modifier.size(20.dp), "History", textWhite.copy(alpha = 0.85f))
}

/** The timer icon turns to the protocol accent while a sleep timer runs. */
@Composable
internal fun timerIcon(colors: ProtocolColors, timerState: SleepTimerState?) {
    // A null state counts as inactive, since null == true is false; the icon then keeps the 85%
    // white of the other toolbar icons.
    val active = timerState?.isActive == true
    DornelioIcon(
        R.drawable.ic_timer,
        Modifier.size(20.dp),
        "Sleep timer",
        if (active) colors.primary else textWhite.copy(alpha = 0.85f),
    )
}

@Composable
internal fun snakeIcon(colors: ProtocolColors) {
    DornelioIcon(R.drawable.ic_gamepad, Modifier.size(20.dp), "Snake", colors.primary)
}

@Composable
internal fun aiChatIcon() {
    DornelioIcon(R.drawable.ic_ai_chat, Modifier.size(20.dp), "AI chat", textWhite.copy(alpha = 0.85f))
}

/** A green dot marks a pending update. */
@Composable
internal fun updateIcon(hasUpdate: Boolean) {
    // The Box stacks the dot on the icon; drawn second, it paints over it.
    Box {
        DornelioIcon(R.drawable.ic_stat_update, Modifier.size(20.dp), "Update", textWhite.copy(alpha = 0.85f))
        if (hasUpdate) {
            // The 7 dp dot is aligned to the icon's top-right corner and then pushed 2 dp right
            // and 2 dp up, so it overlaps that corner rather than sitting wholly inside the 20 dp
            // icon.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 2.dp, y = (-2).dp)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(activeGreenLed),
            )
        }
    }
}

@Composable
internal fun settingsIcon() {
    DornelioIcon(R.drawable.ic_settings, Modifier.size(20.dp), "Settings", textWhite.copy(alpha = 0.85f))
}

/** The version pill beside the title; with an update pending it turns green. A tap opens the update screen. */
@Composable
internal fun HomeScreenVersionBadge(
    version: String,
    accent: Color,
    hasUpdate: Boolean,
    onClick: () -> Unit,
) {
    // One colour drives all three layers: the fill at 12% alpha, the border at 35% and the text at
    // full strength, so switching to green on an update recolours the whole pill.
    val color = if (hasUpdate) activeGreenLed else accent
    // Clipping before clickable bounds the ripple to the rounded shape, and padding comes last so
    // the touch area includes it.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        // Apart from the colour, the arrow suffix is the only change an update makes; the v is
        // prepended here, so callers pass the bare version.
        Text(
            text = if (hasUpdate) "v$version ↑" else "v$version",
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** The pill under the toolbar that opens the Telegram channel screen. */
@Composable
internal fun TelegramChannelCapsuleButton(onClick: () -> Unit) {
    // RoundedCornerShape(50) is a percentage, so the ends are fully round whatever the height;
    // clip and border get the same shape so the outline matches the fill.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(amoledSurfaceLow)
            .border(1.dp, amoledBorder, RoundedCornerShape(50))
            .springPress(onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description hides the icon from accessibility services; the text beside
        // it carries the label.
        DornelioIcon(R.drawable.ic_telegram, Modifier.size(14.dp), null, Color(0xFF2AABEE))
        Text(text = stringResource(R.string.tg_channel_btn_title), color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Scrolls the home pager to [page] with a short tween. */
internal suspend fun scrollToTargetPage(pagerState: PagerState, page: Int) {
    // The 380 ms tween replaces the pager's default animation, and animateScrollToPage suspends
    // until the pager settles on page.
    pagerState.animateScrollToPage(page, animationSpec = tween(durationMillis = 380))
}
