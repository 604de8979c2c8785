/*
 * Six composable entry points give each diagnostic icon a shared set of defaults and pass every
 * argument unchanged to its drawing function. The defaults are a 24 dp size, a 1.5 dp stroke and
 * the primary color of the protocol theme. No state is kept, and the wrappers can be called in any
 * order.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

// Telemetry icon wrappers: each supplies default size, color and stroke width and forwards
// to the matching drawing function.
@Composable
fun IconDiagCloudflare(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    // A caller-supplied modifier replaces the default size(24.dp) rather than adding to it, so a
    // modifier without its own size leaves sizing to the drawing function and its layout.
    DiagCloudflareIcon(modifier = modifier, color = color, strokeWidth = strokeWidth)
}

@Composable
fun IconDiagDelivery(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    // The default color is read from LocalProtocolColors at composition time, so it follows the
    // nearest provider of that local.
    DiagDeliveryIcon(modifier = modifier, color = color, strokeWidth = strokeWidth)
}

@Composable
fun IconDiagFiles(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    DiagFilesIcon(modifier = modifier, color = color, strokeWidth = strokeWidth)
}

@Composable
fun IconDiagFormula(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    DiagFormulaIcon(modifier = modifier, color = color, strokeWidth = strokeWidth)
}

@Composable
fun IconDiagJitter(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    DiagJitterIcon(modifier = modifier, color = color, strokeWidth = strokeWidth)
}

@Composable
fun IconDiagMedia(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    // Each wrapper declares its own defaults, so changing them in one function leaves the other
    // five unchanged.
    DiagMediaIcon(modifier = modifier, color = color, strokeWidth = strokeWidth)
}
