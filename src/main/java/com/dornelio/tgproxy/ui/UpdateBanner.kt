package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.core.ReleaseInfo
import com.dornelio.tgproxy.ui.theme.springPress

/**
 * When updateInfo holds null, only an empty full-width column is drawn. Reading the State during
 * composition makes the banner appear once a release is set.
 */
@Composable
internal fun AnimatedVisibilityScope.UpdateBanner(
    updateInfo: State<ReleaseInfo?>,
    haptic: HapticFeedback,
    onOpenUpdate: () -> Unit,
    context: Context
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        val info = updateInfo.value
        if (info != null) {
            // The same amber drives the half-transparent border and is passed to the content, so
            // both stay the same colour.
            val updateYellow = Color(0xFFFFB703)
            // The clip and the shape share 12.dp corners, so the pressable area follows the drawn
            // border.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .springPress {
                        // The haptic is performed before onOpenUpdate runs.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onOpenUpdate()
                    },
                shape = RoundedCornerShape(12.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, updateYellow.copy(alpha = 0.5f))
            ) {
                UpdateBannerContent(updateYellow, info, haptic, context)
            }
        }
    }
}
