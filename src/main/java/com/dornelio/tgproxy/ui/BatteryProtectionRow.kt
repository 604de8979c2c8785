/*
 * Draws a full-width, centered status row for the battery-optimization exemption, driven only by
 * the flag passed in. When the app is exempt, a 16 dp green check icon and an 8 dp gap come before
 * the label. When it is not exempt, the label stands alone. The label is always green and bold,
 * and only its string resource changes with the flag.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.activeGreenLed

/**
 * Строка статуса исключения из оптимизации батареи.
 *
 * Показывает галочку при исключённой батарее. Если не исключена — показывает
 * текст кнопки запроса исключения.
 *
 * @param isIgnoringBattery true если приложение уже исключено из оптимизации батареи.
 */
@Composable
fun BatteryProtectionRow(isIgnoringBattery: Boolean) {
  Row(
    modifier              = Modifier
      .fillMaxWidth()
      .padding(horizontal = 14.dp, vertical = 11.dp),
    horizontalArrangement   = Arrangement.Center,
    verticalAlignment       = Alignment.CenterVertically
  ) {
    // The icon and spacer are added or left out together, so a non-exempt row has no stray 8 dp
    // gap and its text stays centered.
    if (isIgnoringBattery) {
      DornelioIcon(R.drawable.ic_check_circle, contentDescription = null, tint = activeGreenLed, modifier = Modifier.size(16.dp))
      Spacer(Modifier.width(8.dp))
    }
    // The same flag picks between the two string resources, so the label and the check icon always
    // agree on the state.
    Text(
      text       = if (isIgnoringBattery) stringResource(R.string.onboarding_bg_battery_done) else stringResource(R.string.onboarding_bg_battery_btn),
      color      = activeGreenLed,
      fontSize   = 13.sp,
      fontWeight = FontWeight.Bold
    )
  }
}
