/*
 * Each composable passes its modifier, colour and stroke width straight through to a speed icon
 * drawing function. The default colour is read from LocalProtocolColors at composition time, so it
 * follows whichever colour scheme an ancestor provides.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

// Speed icon wrappers: a 24dp icon with the theme's primary colour and a 1.5dp stroke by default.
@Composable
fun IconSpeedBalanced(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) = SpeedBalancedIcon(modifier, color, strokeWidth)

/**
 * This and IconSpeedTurbo both call SpeedTurboIcon with identical defaults, so they draw the same
 * icon.
 */
@Composable
fun SpeedTurboIconAlias(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) = SpeedTurboIcon(modifier, color, strokeWidth)

@Composable
fun IconSpeedTurbo(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) = SpeedTurboIcon(modifier, color, strokeWidth)

/**
 * Passing any modifier replaces the default outright, so the 24dp size is dropped unless the
 * caller adds its own size.
 */
@Composable
fun IconSpeedUltra(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) = SpeedUltraIcon(modifier, color, strokeWidth)
