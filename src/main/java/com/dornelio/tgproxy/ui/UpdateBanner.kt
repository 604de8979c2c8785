/*
 * Draws a tappable update banner while a release is held, and nothing when the held value is null.
 * UpdateBanner reads the state and wraps UpdateBannerContent in a bordered, clickable surface. The
 * content shows an icon, the version line and a short description. A press fires long-press haptic
 * feedback and then calls onOpenUpdate.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.springPress

/**
 * The AnimatedVisibilityScope receiver means this can only be called inside an AnimatedVisibility
 * content block.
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
        // Reading the value during composition subscribes this composable to updateInfo, so it
        // recomposes when a release arrives or is cleared; while null, the Column stays empty.
        val info = updateInfo.value
        if (info != null) {
            // One amber colour is used three times: the border at half alpha, the icon tint, and
            // the title text.
            val updateYellow = Color(0xFFFFB703)
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .springPress {
                        // The haptic runs before the callback, so the user feels it even if
                        // onOpenUpdate leaves this screen.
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

/** The home banner's body: the new version and a line about it. */
@Composable
internal fun UpdateBannerContent(color: Color, info: ReleaseInfo, haptic: HapticFeedback, context: Context) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description, so accessibility services read only the two texts
        // beside it.
        Icon(painterResource(R.drawable.ic_download), contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Column {
            // A "v" is put before the version name, so a versionName of 2.1.0 shows as the
            // available-badge string followed by v2.1.0.
            Text("${stringResource(R.string.update_badge_available)} v${info.versionName}", color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.update_banner_available_desc), color = textMuted, fontSize = 12.sp)
        }
    }
}
