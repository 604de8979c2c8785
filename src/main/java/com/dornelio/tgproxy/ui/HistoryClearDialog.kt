/*
 * Draws a full-screen confirmation for wiping the session history, placed inside a BoxScope so a
 * scrolling, centered column and a separate top-start close button can share one backdrop. The
 * column stacks an icon badge, a title, a description, a warning card, a destructive confirm
 * button and a cancel button. Confirm, cancel and close each end by writing false to the
 * caller-supplied showClearDialog state. Only confirm also plays a long-press haptic and calls
 * SessionHistoryManager.clearHistory() before that write. The close Box is emitted after the
 * column, so it draws on top of it.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
import com.dornelio.tgproxy.service.SessionHistoryManager
import com.dornelio.tgproxy.ui.theme.adaptiveContainerWidth
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.bloodRed
import com.dornelio.tgproxy.ui.theme.fadingEdges
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Content of the clear-history confirmation, laid out inside the dialog backdrop.
 */
@Composable
internal fun BoxScope.HistoryClearDialog(
    haptic: HapticFeedback,
    showClearDialog: MutableState<Boolean>,
) {
    // The insets padding sits after verticalScroll, so it pads the scrolled content rather than
    // the viewport. With a 24dp status bar the top gap is 24 + 60 = 84dp, and the bottom gap is
    // the navigation bar height plus 24dp.
    Column(
        modifier = Modifier
            .align(Alignment.Center)
            .adaptiveContainerWidth(440.dp)
            .fadingEdges(32.dp, 44.dp)
            .verticalScroll(rememberScrollState())
            .padding(
                top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 60.dp,
                bottom = WindowInsets.navigationBars
                    .asPaddingValues()
                    .calculateBottomPadding() + 24.dp,
            )
            .padding(horizontal = 20.dp)
            .clickable(
                enabled = false,
                onClick = {},
            ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No size is set, so this Surface wraps the 26dp icon. The 20dp corners exceed half of
        // that side, and Compose scales them down, so the bordered badge ends up round.
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = Color.Transparent,
            border = BorderStroke(
                1.dp,
                bloodRed.copy(alpha = 0.50f),
            ),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Rounded.DeleteForever,
                    null,
                    Modifier.size(26.dp),
                    tint = bloodRed,
                )
            }
        }
        Text(
            stringResource(R.string.history_dialog_clear_title),
            color = textWhite,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp,
            textAlign = TextAlign.Center,
        )
        // The extra 8dp of horizontal padding makes the description wrap narrower than the title
        // above it.
        Text(
            stringResource(R.string.history_dialog_clear_desc),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = textMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
        // Arrangement.spacedBy also puts 14dp on each side of this spacer, so the gap between the
        // description and the warning card is 14 + 2 + 14 = 30dp.
        Spacer(Modifier.height(2.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, bloodRed.copy(alpha = 0.45f)),
        ) {
            // Top alignment keeps the 16dp icon level with the first warning line when the text
            // wraps to several lines.
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    Icons.Rounded.WarningAmber,
                    null,
                    Modifier.size(16.dp),
                    tint = bloodRed,
                )
                // The two warning strings stack here with only a 1dp gap. The first is semibold
                // red, and the second is smaller muted text.
                Column {
                    Text(
                        stringResource(R.string.history_dialog_clear_warning1),
                        color = bloodRed,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(1.dp))
                    Text(
                        stringResource(R.string.history_dialog_clear_warning2),
                        color = textMuted,
                        fontSize = 10.sp,
                    )
                }
            }
        }
        // As above, the gap before the confirm button is 14 + 4 + 14 = 32dp, which separates the
        // destructive action from the warning.
        Spacer(Modifier.height(4.dp))
        // The click runs three steps in order: haptic feedback, then the history clear, then
        // hiding the dialog by setting the shared state to false.
        Surface(
            onClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                SessionHistoryManager.clearHistory()
                showClearDialog.value = false
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(14.dp),
            color = bloodRed.copy(alpha = 0.18f),
            border = BorderStroke(1.dp, bloodRed.copy(alpha = 0.70f)),
        ) {
            Row(
                Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Icon(Icons.Rounded.DeleteForever, null, Modifier.size(16.dp), tint = textWhite)
                Spacer(Modifier.width(7.dp))
                Text(
                    stringResource(R.string.history_dialog_clear_btn),
                    color = textWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // remember has no keys, so this lambda is built once and keeps the MutableState instance
        // from the first composition. Passing a different state object on a later recomposition
        // would not change what this lambda writes to.
        val onCancelClick = remember { { showClearDialog.value = false } }
        // Cancel is 44dp high against the confirm button's 48dp, with a transparent fill and a
        // neutral border. It only hides the dialog and never touches the history.
        Surface(
            onClick = onCancelClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, amoledBorder),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.common_cancel),
                    color = textMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // With the 14dp arrangement gap before it, this leaves 46dp under the cancel button, in
        // addition to the navigation-bar bottom padding.
        Spacer(Modifier.height(32.dp))
    }
    // The close button sits outside the scrolling column, so it stays fixed while the content
    // scrolls beneath it. With a 24dp status bar its top is at 36dp and its bottom at 74dp. That
    // is above the 84dp top padding the column uses when its content fills the height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 16.dp,
                top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 12.dp,
                end = 16.dp,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // This is the same one-time remembered lambda as the cancel handler, writing false to the
        // state captured on first composition.
        val closeClick = remember { { showClearDialog.value = false } }
        Surface(
            onClick = closeClick,
            modifier = Modifier.size(38.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, amoledBorder),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The icon has no content description, so the 38dp Surface's click is the only cue
                // this control gives.
                Icon(Icons.Rounded.Close, null, Modifier.size(15.dp), tint = textMuted)
            }
        }
    }
}
