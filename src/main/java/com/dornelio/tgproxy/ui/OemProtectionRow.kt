/*
 * Renders a full-width, centered row for the OEM background-autostart hint, controlled by two
 * independent flags. isOemSupported affects only colour: the icon tint and the text switch
 * together between activeGreenLed and textWhite. hasOpenedOemSettings affects only which string
 * resource is shown. All four combinations can occur; for example, unsupported plus already opened
 * gives white text with the reopen label. Unlike the battery row, this row always shows its icon.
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
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Строка-индикатор протекции фоновой работы (OEM-автозапуск).
 *
 * @param isOemSupported true — иконка и текст выделяются зелёным.
 * @param hasOpenedOemSettings true если пользователь уже открывал настройки хотя бы один раз.
 */
@Composable
fun OemProtectionRow(isOemSupported: Boolean, hasOpenedOemSettings: Boolean) {
  Row(
    modifier              = Modifier
      .fillMaxWidth()
      .padding(horizontal = 14.dp, vertical = 11.dp),
    horizontalArrangement   = Arrangement.Center,
    verticalAlignment       = Alignment.CenterVertically
  ) {
    // The tint uses the same condition as the text colour below, so the icon and label always
    // share one colour.
    DornelioIcon(id = R.drawable.ic_oem_startup, contentDescription = null, tint = if (isOemSupported) activeGreenLed else textWhite, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    // The label switches to the reopen string once the settings have been opened, whatever
    // isOemSupported is.
    Text(
      text       = if (hasOpenedOemSettings) stringResource(R.string.onboarding_bg_oem_btn_reopen) else stringResource(R.string.onboarding_bg_oem_btn),
      color      = if (isOemSupported) activeGreenLed else textWhite,
      fontSize   = 13.sp,
      fontWeight = FontWeight.Bold
    )
  }
}
