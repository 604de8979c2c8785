/*
 * Composables that build Dornelio-styled modal bottom sheets and the pieces placed inside them: a
 * drag-handle pill, a header with a close button, a spaced action row and an expandable bordered
 * card. DornelioModalBottomSheet wraps Material 3 ModalBottomSheet and uses DornelioDragHandle as
 * its handle. It centres caller content in a width-adapted column whose size changes are
 * spring-animated. While each sheet is in composition it raises the shared counter
 * BottomSheetStateTracker.activeSheetCount by one, and it lowers it again when the sheet leaves.
 * The other composables hold no state of their own and draw from the caller's parameters each time
 * they recompose.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.adaptiveContainerWidth
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Dornelio custom [ModalBottomSheet] with adaptive tablet width,
 * spring-animated resize when content changes, optional backdrop blur
 * and navigation-bar inset support.
 *
 * While shown, the sheet is counted in [BottomSheetStateTracker].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DornelioModalBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: androidx.compose.material3.SheetState =
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
    borderColor: Color = androidx.compose.ui.graphics.Color.Transparent,
    borderWidth: Dp = 0.dp,
    containerColor: Color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.5f),
    scrimColor: Color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.32f),
    maxTabletWidth: Dp = 520.dp,
    windowInsets: WindowInsets = WindowInsets.navigationBars,
    showDragHandle: Boolean = true,
    enableBackdropBlur: Boolean = true,
    blurRadiusPx: Int = 60,
    maxHeight: Dp = Dp.Unspecified,
    minHeight: Dp = Dp.Unspecified,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed on Unit, so this runs once when the sheet enters composition and not on recomposition.
    // The onDispose half undoes the increment, so the counter matches the number of sheets
    // currently shown: two open sheets give 2, and closing one gives 1.
    DisposableEffect(Unit) {
        BottomSheetStateTracker.activeSheetCount += 1
        onDispose { BottomSheetStateTracker.activeSheetCount -= 1 }
    }
    // The blur state is created only while enableBackdropBlur is true, and blurRadiusPx (default
    // 60) is passed through as given.
    if (enableBackdropBlur) {
        rememberDialogBlurState(blurRadiusPx = blurRadiusPx)
    }
    // Border and sheet share the same 24dp top-rounded shape so the outline follows the curved
    // edge. Passing null as dragHandle when showDragHandle is false shows no handle.
    // contentWindowInsets defaults to the navigation bars, and tonalElevation 0 keeps
    // containerColor (half-transparent black by default) as supplied.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier.border(borderWidth, borderColor, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)),
        sheetState = sheetState,
        dragHandle = if (showDragHandle) { { DornelioDragHandle() } } else null,
        contentWindowInsets = { windowInsets },
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = containerColor,
        contentColor = textWhite,
        tonalElevation = 0.dp,
        scrimColor = scrimColor,
    ) {
        // The full-width Box centres the column horizontally, whatever width
        // adaptiveContainerWidth gives it from maxTabletWidth (default 520dp).
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // heightIn with Dp.Unspecified leaves that bound open, so by default the height
            // follows the content. animateContentSize uses a spring with damping 0.82, which is
            // under 1 and so overshoots a little, and stiffness 380. Because the bottom padding
            // comes after it in the chain, the 16dp sits inside the animated area.
            Column(
                modifier = Modifier
                    .adaptiveContainerWidth(maxWidth = maxTabletWidth)
                    .heightIn(min = minHeight, max = maxHeight)
                    .animateContentSize(
                        animationSpec = spring(
                            dampingRatio = 0.82f,
                            stiffness = 380f,
                        ),
                    )
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
        }
    }
}

/**
 * Standard 36x4dp drag-indicator pill for the top of Dornelio bottom sheets.
 */
@Composable
fun DornelioDragHandle(
    modifier: Modifier = Modifier,
    handleColor: Color = amoledBorder.copy(alpha = 0.85f),
) {
    // Padding comes before size, so the handle takes 36x28dp in layout while the visible pill is
    // 36x4dp. A 2dp corner radius is half the 4dp height, which gives fully round ends.
    Box(
        modifier = modifier
            .padding(vertical = 12.dp)
            .size(width = 36.dp, height = 4.dp)
            .background(handleColor, RoundedCornerShape(2.dp)),
    )
}

/**
 * Standard Dornelio bottom sheet header: title, optional subtitle and a circular
 * close affordance with subtle [springPress] feedback.
 *
 * @param title Sheet title
 * @param subtitle Optional secondary text, shown when not blank
 * @param onClose Callback triggered on close tap
 */
@Composable
fun DornelioBottomSheetHeader(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    badgeText: String? = null,
    badgeColor: Color = LocalProtocolColors.current.primary,
) {
    // Read during composition so the click lambda below can pass it to the haptic call.
    val context = LocalContext.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the 12dp spacer and the 32dp
        // close button. A long title is then cut to one line with an ellipsis instead of pushing
        // the button out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = textWhite,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // isNullOrBlank skips null, empty and whitespace-only subtitles. Unlike the title, the
            // subtitle has no line limit and wraps.
            if (!subtitle.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }

            // The badge appears as a chip: the background is badgeColor at 15% alpha, the text is
            // full badgeColor, and the inner padding comes after the background so it is filled.
            if (!badgeText.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = badgeText,
                    color = badgeColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    modifier = Modifier
                        .background(badgeColor.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        // Border, then clip, then springPress keeps the outline, the press feedback and the hit
        // area all circular. The haptic tap fires before onClose runs.
        Box(
            modifier = Modifier
                .size(32.dp)
                .border(1.dp, amoledBorder, CircleShape)
                .clip(CircleShape)
                .springPress(
                    onClick = {
                        HapticHelper.performTapClick(context)
                        onClose()
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            DornelioIcon(
                id = R.drawable.ic_close,
                modifier = Modifier.size(14.dp),
                tint = textMuted,
            )
        }
    }
}

/**
 * Shared action dock row for Dornelio bottom sheets.
 */
@Composable
fun DornelioActionDock(
    modifier: Modifier = Modifier,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    // spacedBy puts 12dp only between children, and the 20dp horizontal padding gives the outer
    // margins.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/**
 * Generic expandable card: tapping the [header] calls [onToggle], and [content]
 * animates in below it while [isExpanded] is true.
 *
 * @param isExpanded Whether the expanded detail area is visible
 * @param header Composable header area, clickable to toggle
 */
@Composable
fun DornelioExpandableCard(
    isExpanded: Boolean,
    onToggle: () -> Unit,
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    borderColor: Color = amoledBorder,
    expandedBorderColor: Color = LocalProtocolColors.current.primary.copy(alpha = 0.6f),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The border colour is picked on each recomposition and switches at once on toggle. Only the
    // size change below is animated.
    val currentBorder = if (isExpanded) expandedBorderColor else borderColor
    // The card is transparent, so only its 1dp border shows. animateContentSize eases the
    // Surface's own height over 280ms while the inner AnimatedVisibility runs its own transition.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize(
                animationSpec = tween(
                    durationMillis = 280,
                    easing = FastOutSlowInEasing,
                ),
            ),
        shape = RoundedCornerShape(16.dp),
        color = androidx.compose.ui.graphics.Color.Transparent,
        border = BorderStroke(1.dp, currentBorder),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The remembered interaction source together with indication = null makes the header
            // clickable with no ripple or highlight.
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onToggle,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                header()
            }
            // Entering expands over 240ms and fades in over 200ms. Exiting shrinks over 200ms and
            // fades out over 160ms, so the content is gone before the collapse finishes.
            AnimatedVisibility(
                visible = isExpanded,
                enter = expandVertically(tween(240)) + fadeIn(tween(200)),
                exit = shrinkVertically(tween(200)) + fadeOut(tween(160)),
            ) {
                content()
            }
        }
    }
}
