/*
 * Draws the two equal-width outlined buttons for confirming a worker deletion: a grey Cancel that
 * calls onDismiss and a red Confirm that calls onConfirm. It is a RowScope extension, so it must
 * be called inside a Row. Each button uses weight(1f), so the two split the row's width equally at
 * a fixed 44.dp height. Each button passes springPress a lambda that fires its haptic and then its
 * callback. The function holds no state, and the caller decides what dismissing or confirming
 * does.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.bloodRed
import com.dornelio.tgproxy.ui.theme.springPress

/**
 * The caller supplies haptic, and both buttons share it.
 */
@Composable
internal fun RowScope.DeleteWorkerConfirmSheetButtons(
    haptic: HapticFeedback,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Cancel has a transparent fill, so only the amoledBorder outlines it. The clip reuses the
    // Surface's 12.dp shape, so the press area matches the drawn corners.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, amoledBorder),
        modifier = Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp))
            .springPress({ haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onDismiss() }),
    ) {
        // The Box fills the whole Surface and centres the label both ways, so shorter or longer
        // translations stay centred in the button.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The label comes from a string resource, so it follows the app's locale. Grey text
            // with SemiBold weight sets Cancel apart from the Bold red Confirm label.
            Text(
                stringResource(R.string.worker_cancel_btn),
                color = Color(0xFF888888),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
    // Confirm uses bloodRed for its border and text, and a LongPress haptic instead of
    // TextHandleMove. In both buttons the haptic runs before the callback.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, bloodRed),
        modifier = Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp))
            .springPress({ haptic.performHapticFeedback(HapticFeedbackType.LongPress); onConfirm() }),
    ) {
        // This uses the same centred Box as Cancel, so both labels sit in the same position within
        // their halves of the row.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The text colour matches the bloodRed border, so the whole button reads as one
            // destructive colour.
            Text(
                stringResource(R.string.worker_confirm_delete_btn),
                color = bloodRed,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
