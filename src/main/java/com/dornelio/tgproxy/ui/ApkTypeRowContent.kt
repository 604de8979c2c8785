/*
 * Draws the detail block under an APK type entry: the type's description and, when the release
 * asset carries a SHA-256 hash, a tappable strip that shows the hash and copies it to the
 * clipboard. The constructor takes every input up front, and invoke emits the composable tree from
 * them. The selection flag chooses between the accent colour and the muted colour for the shield
 * icon and the hash text.
 */
package com.dornelio.tgproxy.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.ApkType
import com.dornelio.tgproxy.core.ReleaseApkAsset
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textMuted

/**
 * Holds no mutable state; a new instance with different arguments is needed to change what is
 * drawn.
 */
internal class ApkTypeRowContent(
    private val type: ApkType,
    private val asset: ReleaseApkAsset?,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val isSelected: Boolean,
    private val accentColor: Color,
) {
    /**
     * The operator lets an instance be called like a function, passing the AnimatedVisibilityScope
     * it is composed in.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The 24dp start padding indents this block relative to whatever it is placed under.
        Column(
            modifier = Modifier.padding(start = 24.dp, top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = type.description,
                color = textMuted,
                fontSize = 10.5.sp,
                lineHeight = 14.sp
            )
            // The hash row appears only when asset is non-null and its sha256 is non-null and not
            // blank; otherwise the column holds just the description.
            asset?.sha256?.takeIf { it.isNotBlank() }?.let { sha ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.3f))
                        .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                        .clickable {
                            // The haptic pulse fires before the clipboard work, so it happens even
                            // if copying fails.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            try {
                                // Any exception from the service cast, setting the clip or showing
                                // the toast is swallowed, so a failed copy gives no toast.
                                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                // The clip holds the full hash string, not the possibly ellipsized
                                // text on screen.
                                val clip = ClipData.newPlainText("APK SHA-256", sha)
                                cm.setPrimaryClip(clip)
                                // The toast text is the resource string formatted with the type's
                                // title.
                                Toast.makeText(context, context.getString(R.string.update_toast_arch_copied, type.title), Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                            }
                        }
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The icon is decorative, with no content description, and is tinted like the
                    // hash text.
                    DornelioIcon(
                        id = R.drawable.ic_shield,
                        modifier = Modifier.size(12.dp),
                        contentDescription = null,
                        tint = if (isSelected) accentColor else textMuted
                    )
                    Text(
                        text = "SHA-256:",
                        color = textMuted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // weight(1f) gives the hash the width left after the icon and label, and one
                    // line with ellipsis cuts off a hash that does not fit.
                    Text(
                        text = sha,
                        modifier = Modifier.weight(1f),
                        color = if (isSelected) accentColor else textMuted,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
