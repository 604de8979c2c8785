/*
 * Renders the placeholder card shown when there are no workers: an accent-tinted icon, a heading,
 * a description and a row of two outlined buttons. The card keeps no state of its own and only
 * writes to MutableState holders passed in by the caller, so each tap takes effect in whatever
 * screen reads those holders. The left button switches the caller's section to DEPLOY. The right
 * button clears both prefill fields and then raises the add-sheet flag. Both buttons give a haptic
 * tick before changing any state.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * The four MutableState parameters are only assigned inside click handlers and never read during
 * composition, so changing them does not recompose this card.
 */
@Composable
fun EmptyWorkersCard(
    activeProtoColor: Color,
    haptic: HapticFeedback,
    currentSection: MutableState<ManagerSection>,
    prefillDomain: MutableState<String>,
    prefillName: MutableState<String>,
    showAddSheet: MutableState<Boolean>
) {
    // The spacedBy gap is added between every pair of children, so the 4.dp Spacer sits between
    // two 10.dp gaps, leaving 24.dp between the description and the button row.
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The icon takes the same accent color as the add button's border and label, so the card
        // follows the active protocol color.
        DornelioIcon(R.drawable.ic_diag_worker, Modifier.size(36.dp), null, activeProtoColor)
        Text(
            "Воркеры не добавлены",
            color = textWhite,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            "Добавьте собственный Cloudflare Worker узел для WSS туннелирования трафика.",
            color = textMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp
        )
        Spacer(Modifier.height(4.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clip comes before springPress in the modifier chain, so the pressable area is cut to
            // the same 10.dp rounded corners that the Surface shape uses for its border.
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .springPress(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            currentSection.value = ManagerSection.DEPLOY
                        }
                    ),
                shape = RoundedCornerShape(10.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, amoledBorder)
            ) {
                // This Row holds a single Text, so its 8.dp spacing has no visible effect; the
                // padding gives both buttons the same size and inner layout.
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("Как добавить как", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = textMuted)
                }
            }
            // Unlike the neutral amoledBorder on the left button, this border uses the accent
            // color, which sets this button apart as the add action.
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .springPress(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            prefillDomain.value = ""
                            prefillName.value = ""
                            showAddSheet.value = true
                        }
                    ),
                shape = RoundedCornerShape(10.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, activeProtoColor)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    DornelioIcon(R.drawable.ic_plus, Modifier.size(14.dp), tint = activeProtoColor)
                    Text("Добавить сейчас", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = activeProtoColor)
                }
            }
        }
    }
}
