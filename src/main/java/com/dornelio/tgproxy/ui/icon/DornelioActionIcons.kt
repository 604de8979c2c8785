/*
 * Groups eleven composable icon entry points under one object. Each takes a modifier, a tint and a
 * stroke width and passes all three unchanged to the matching top-level icon composable of this
 * package. The defaults are evaluated on each call, during composition, and a caller can override
 * any one of them alone.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Action icons with primary-colored tint.
 *
 * All icons default to 24.dp size, ProtocolColors.primary tint, and 1.5.dp stroke.
 */
object DornelioActionIcons {

    /**
     * Passing any modifier replaces the default one entirely, so a caller that passes only padding
     * or a click handler loses the 24.dp size and must add size() itself to keep it.
     */
    @Composable
    fun Copy(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        strokeWidth: Dp = 1.5.dp
    ) {
        // The default tint reads LocalProtocolColors.current in the caller's composition, so it
        // takes whatever ProtocolColors value the nearest provider above the call site supplies.
        DornelioCopyIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth)
    }

    @Composable
    fun Export(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        strokeWidth: Dp = 1.5.dp
    ) {
        DornelioExportIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth)
    }

    @Composable
    fun Share(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        strokeWidth: Dp = 1.5.dp
    ) {
        DornelioShareIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth)
    }

    /**
     * Check and CheckCircle have the same parameters and defaults and differ only in the icon
     * composable they call.
     */
    @Composable
    fun Check(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        strokeWidth: Dp = 1.5.dp
    ) {
        DornelioCheckIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth)
    }

    @Composable
    fun CheckCircle(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        strokeWidth: Dp = 1.5.dp
    ) {
        DornelioCheckCircleIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth)
    }

    @Composable
    fun Trash(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        strokeWidth: Dp = 1.5.dp
    ) {
        DornelioTrashIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth)
    }

    @Composable
    fun Send(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        strokeWidth: Dp = 1.5.dp
    ) {
        DornelioSendIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth)
    }

    @Composable
    fun Eye(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        strokeWidth: Dp = 1.5.dp
    ) {
        DornelioEyeIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth)
    }

    /**
     * Eye and EyeSlash are separate functions, not one toggle, so a caller that switches between
     * the two states chooses which function to call.
     */
    @Composable
    fun EyeSlash(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        strokeWidth: Dp = 1.5.dp
    ) {
        DornelioEyeSlashIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth)
    }

    @Composable
    fun FlashOn(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        strokeWidth: Dp = 1.5.dp
    ) {
        DornelioFlashOnIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth)
    }

    /**
     * FlashOn and FlashOff are likewise split, and the caller picks the function for each state.
     */
    @Composable
    fun FlashOff(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        strokeWidth: Dp = 1.5.dp
    ) {
        // No argument is checked here, so a zero or negative stroke width or a transparent tint
        // reaches the delegate unchanged.
        DornelioFlashOffIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth)
    }
}
