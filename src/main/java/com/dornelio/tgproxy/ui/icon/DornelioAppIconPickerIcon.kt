/*
 * Wraps DornelioIconAppIconPicker with default size, tint and stroke width.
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
 * The default tint reads the primary colour from LocalProtocolColors in the current composition,
 * and all three arguments pass through unchanged.
 */
@Composable
fun DornelioAppIconPickerIcon(
  modifier: Modifier = Modifier.size(24.dp),
  tint: Color = LocalProtocolColors.current.primary,
  strokeWidth: Dp = 1.5.dp,
) = DornelioIconAppIconPicker(modifier, tint, strokeWidth)
