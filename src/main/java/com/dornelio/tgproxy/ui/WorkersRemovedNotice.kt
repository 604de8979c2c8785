/*
 * Renders a tappable warning card whose background, border and title all share one accent color
 * literal, stacking three centered texts: a title, a reason and a description. The constructor's
 * fixed values drive everything: isCompactHeight shrinks the padding, font sizes and line height
 * together. A tap plays haptic feedback, then calls onOpenWorkerManager with SOCKS5 when
 * pageIsSocks5 is true and MTPROTO otherwise.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/** Clickable notice about removed workers; opens the worker manager for the current page's mode. */
internal class WorkersRemovedNotice(
    private val isCompactHeight: Boolean,
    private val haptic: HapticFeedback,
    private val onOpenWorkerManager: (ProxyMode) -> Unit,
    private val pageIsSocks5: Boolean
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope
    ) {
        // Fill at 0.08 alpha and border at 0.35 alpha of the title's color give a faint tinted
        // card with a stronger outline than its fill.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = if (isCompactHeight) 5.dp else 7.dp)
                .clickable {
                    // Feedback is played before the callback runs, so the tap is felt even while
                    // the worker manager is still opening.
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // Only two modes can be requested from here; for example, pageIsSocks5 = false
                    // opens the manager in MTPROTO mode.
                    onOpenWorkerManager(if (pageIsSocks5) ProxyMode.SOCKS5
                    else ProxyMode.MTPROTO)
                },
            shape = RoundedCornerShape(10.dp),
            color = Color(0xFFF38020).copy(alpha = 0.08f),
            border = androidx.compose.foundation.BorderStroke(
                1.dp,
                Color(0xFFF38020).copy(alpha = 0.35f)
            )
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // In compact height each text drops by 1 sp, e.g. the title goes from 11.5 to 10.5
                // sp and the reason from 10.5 to 9.5 sp.
                Text(
                    stringResource(R.string.wm_dev_workers_removed_title),
                    color = Color(0xFFF38020),
                    fontSize = if (isCompactHeight) 10.5.sp else 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    stringResource(R.string.wm_dev_workers_removed_reason),
                    color = textWhite.copy(alpha = 0.85f),
                    fontSize = if (isCompactHeight) 9.5.sp else 10.5.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(2.dp))
                // Only the description sets a line height, 13.5 sp normally and 12 sp when
                // compact, and it uses textMuted at full alpha.
                Text(
                    stringResource(R.string.wm_dev_workers_removed_desc),
                    color = textMuted,
                    fontSize = if (isCompactHeight) 9.sp else 10.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = if (isCompactHeight) 12.sp else 13.5.sp
                )
            }
        }
    }
}
