/*
 * Renders the scrollable body of a dialog where the user picks which APK package type to install,
 * titled either for an update or for a reinstall. Every input arrives through the constructor, and
 * the single composable invoke lays out a header, the device ABI info, one selectable row per APK
 * type, and confirm and cancel buttons. The caller owns the MutableState currentChoice: tapping a
 * row writes it, and only the confirm button passes it to onSelect. Confirm calls onSelect and
 * then onDismiss, while cancel calls only onDismiss.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.ApkType
import com.dornelio.tgproxy.core.ReleaseApkAsset
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * The two MutableState fields are owned by the caller and written here, so the caller sees the
 * chosen type and the expanded row. The other fields are read-only inputs for layout and
 * callbacks.
 */
internal class SelectApkTypeDialogBackdrop(
    private val scrollState: ScrollState,
    private val statusBarTop: Dp,
    private val navBarBottom: Dp,
    private val contentInteractionSource: MutableInteractionSource,
    private val accentColor: Color,
    private val isUpdateAvailable: Boolean,
    private val supportedAbis: List<String>,
    private val greenLed: Color,
    private val devicePrimaryType: ApkType,
    private val availableAssets: List<ReleaseApkAsset>,
    private val currentChoice: MutableState<ApkType>,
    private val expandedDetailsType: MutableState<ApkType?>,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val onSelect: (ApkType) -> Unit,
    private val onDismiss: () -> Unit
) {
    /**
     * Runs as a BoxScope extension-style call from the caller's backdrop. It draws only the
     * foreground column, with each visual detail delegated to the smaller composables it calls.
     */
    @Composable
    fun invoke(dialogBackdropBox: BoxScope) {
        // Insets are added to fixed margins, so a 24.dp status bar gives 64.dp of top padding.
        // Because verticalScroll comes before padding, the padding scrolls together with the
        // content.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(
                    top = statusBarTop + 40.dp,
                    bottom = navBarBottom + 24.dp
                )
                .padding(horizontal = 20.dp)
                // Empty handler without indication consumes taps on the content
                .clickable(
                    interactionSource = contentInteractionSource,
                    indication = null
                ) {},
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The badge is tinted with the accent colour at 12% fill and 35% border alpha.
            Surface(
                shape  = RoundedCornerShape(20.dp),
                color  = accentColor.copy(alpha = 0.12f),
                border = BorderStroke(1.dp, accentColor.copy(alpha = 0.35f))
            ) {
                ApkTypeHeaderBadge(isUpdateAvailable, accentColor)
            }

            // The same dialog serves both flows, and isUpdateAvailable alone picks the title
            // resource.
            Text(
                text          = stringResource(
                    if (isUpdateAvailable) R.string.update_package_type_title
                    else R.string.update_reinstall_type_title
                ),
                color         = textWhite,
                fontSize      = 20.sp,
                fontWeight    = FontWeight.Bold,
                letterSpacing = 0.3.sp,
                textAlign     = TextAlign.Center
            )

            // Falls back to the literal "universal" when the ABI list is empty, so the info card
            // always has a value to show.
            val primaryAbi = supportedAbis.firstOrNull() ?: "universal"
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape    = RoundedCornerShape(14.dp),
                color    = Color.White.copy(alpha = 0.04f),
                border   = BorderStroke(1.dp, Color.White.copy(alpha = 0.10f))
            ) {
                ApkTypeInfo(greenLed, primaryAbi, devicePrimaryType)
            }

            Column(
                modifier              = Modifier.fillMaxWidth(),
                verticalArrangement   = Arrangement.spacedBy(8.dp),
                horizontalAlignment   = Alignment.Start
            ) {
                // Each type produces one row whose look depends on three independent flags:
                // selected, recommended and expanded.
                ALL_APK_TYPES.forEach { type ->
                    val isSelected    = currentChoice.value == type
                    // Recommended is fixed by the device's primary type, so a row can be
                    // recommended without being selected.
                    val isRecommended = devicePrimaryType == type
                    // This is null when the release has no asset for this type, and the row
                    // content still receives that null.
                    val asset         = availableAssets.firstOrNull { it.apkType == type }
                    // Only one row can be expanded at a time, because a single shared state holds
                    // the expanded type.
                    val isExpanded    = expandedDetailsType.value == type

                    // clip comes before clickable so the ripple stays inside the rounded corners.
                    // A selected row gets an accent fill at 8% alpha and a 1.5.dp accent border,
                    // while the other rows get a faint white fill and a 1.dp border.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                // Writing the state recomposes the list and moves the highlight,
                                // but nothing is committed until confirm.
                                currentChoice.value = type
                            },
                        shape  = RoundedCornerShape(14.dp),
                        color  = if (isSelected) accentColor.copy(alpha = 0.08f) else Color.White.copy(
                            alpha = 0.03f
                        ),
                        border = BorderStroke(
                            if (isSelected) 1.5.dp else 1.dp,
                            if (isSelected) accentColor else Color.White.copy(alpha = 0.10f)
                        )
                    ) {
                        // expandedDetailsType is passed as state, not as a value, so the row
                        // content can toggle its own details.
                        ApkTypeItemContent(
                            type,
                            isExpanded,
                            isSelected,
                            accentColor,
                            isRecommended,
                            greenLed,
                            asset,
                            haptic,
                            context,
                            expandedDetailsType
                        )
                    }
                }
            }

            // Adds 4.dp on top of the column's 14.dp spacing, which separates the buttons from the
            // list.
            Spacer(Modifier.height(4.dp))

            Column(
                modifier            = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .springPress({
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // The value is read at tap time, so the latest row tap wins even if it
                            // happened after this composition.
                            onSelect(currentChoice.value)
                            // Dismissing after onSelect means the selection is delivered before
                            // the dialog goes away.
                            onDismiss()
                        }),
                    shape  = RoundedCornerShape(14.dp),
                    color  = Color.Transparent,
                    border = BorderStroke(1.5.dp, accentColor)
                ) {
                    // Receives the state holder itself, so the label can follow the current
                    // choice.
                    ApkTypeConfirmContent(isUpdateAvailable, accentColor, currentChoice)
                }

                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .springPress({
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // Cancel leaves currentChoice as it is and never calls onSelect.
                            onDismiss()
                        }),
                    shape  = RoundedCornerShape(14.dp),
                    color  = Color.Transparent,
                    border = BorderStroke(1.dp, Color(0xFF1E283D))
                ) {
                    DismissButtonLabel()
                }
            }
        }
    }
}
