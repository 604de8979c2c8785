package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

// ═════════════════════════════════════════════════════════════════════════════
// DIAGNOSTICS
// ═════════════════════════════════════════════════════════════════════════════

/** Diagnostics · protocol. */
@Composable
fun IconDiagProtocol(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) = DiagProtocolIcon(modifier, color, strokeWidth)

/** Diagnostics · RTT. */
@Composable
fun IconDiagRtt(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) = DiagRttIcon(modifier, color, strokeWidth)

/** Diagnostics · VoIP. */
@Composable
fun IconDiagVoip(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) = DiagVoipIcon(modifier, color, strokeWidth)

/** Diagnostics · workers. */
@Composable
fun IconDiagWorker(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) = DiagWorkerIcon(modifier, color, strokeWidth)

// ═════════════════════════════════════════════════════════════════════════════
// SPEED PROFILE
// ═════════════════════════════════════════════════════════════════════════════

/** Speed profile · auto. */
@Composable
fun IconSpeedAuto(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) = SpeedAutoIcon(modifier, color, strokeWidth)

/** Speed profile · eco. */
@Composable
fun IconSpeedEco(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) = SpeedEcoIcon(modifier, color, strokeWidth)
