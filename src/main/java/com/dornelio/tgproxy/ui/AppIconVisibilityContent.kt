package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.AppIconPreset
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted

/**
 * Its only effect on the caller is writing selectedId and showConfirmSheet; both state holders
 * belong to whoever creates this.
 */
internal class AppIconVisibilityContent(private val effectiveAccent: Color, private val context: Context, private val activePreset: AppIconPreset, private val selectedId: MutableState<String?>, private val showConfirmSheet: MutableState<Boolean?>) {
    @Composable fun AnimatedVisibilityScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).border(1.dp, effectiveAccent.copy(alpha = 0.55f), RoundedCornerShape(14.dp)).background(effectiveAccent.copy(alpha = 0.06f)).padding(12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(stringResource(R.string.settings_customization_app_icon_pending_notice), color = textMuted, fontSize = 11.5.sp, lineHeight = 16.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Modifier.weight resolves only inside this Row's scope. After the 8dp gap,
                // weights 1 and 1.4 split the remaining width about 42% to 58%, favouring the
                // apply button.
                // Clipping with the same 12dp corners as the Surface shape keeps the press
                // feedback inside the visible border.
                // Reverts the pending selection to the active icon
                Surface(
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).springPress { HapticHelper.performSoftTick(context); selectedId.value = activePreset.id },
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, amoledBorder),
                    shape = RoundedCornerShape(12.dp),
                    content = { AppIconResetButtonContent() }
                )
                // The weight gives apply 1.4 / 2.4 of the width left after the gap.
                // Opens the confirmation sheet for applying the pending icon
                Surface(
                    modifier = Modifier.weight(1.4f).clip(RoundedCornerShape(12.dp)).springPress { HapticHelper.performTapClick(context); showConfirmSheet.value = true },
                    color = effectiveAccent.copy(alpha = 0.14f),
                    border = BorderStroke(1.dp, effectiveAccent),
                    shape = RoundedCornerShape(12.dp),
                    content = { AppIconApplyButtonContent() }
                )
            }
        }
    }
}
