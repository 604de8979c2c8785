/*
 * Shows a notice that a subdomain is required, followed by a full-width button that asks for the
 * subdomain dialog. The class keeps a haptic handle and a shared boolean state, both passed in by
 * its caller. Its composable invoke operator lets an instance be called like a composable
 * function. Pressing the button gives long-press haptic feedback and sets that state to true,
 * which is how the caller learns to show the dialog. The button's content comes from the separate
 * label composable below.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted

// Notice that a subdomain is needed, with a button that opens the subdomain dialog.
internal class Socks5OnboardingSubdomainContent(private val haptic: HapticFeedback,
        private val showSubdomainDialog: MutableState<Boolean>) {
  /**
   * Because this is an operator invoke, callers write instance() inside composition, and the
   * strings are looked up again on each recomposition.
   */
  @Composable
  operator fun invoke() {
    Column(modifier = Modifier.padding(all = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DornelioIcon(id = R.drawable.ic_info_circle, modifier = Modifier.size(size = 16.dp), contentDescription = null, tint = CloudflareOrangeDim)
        Text(text = stringResource(R.string.socks5_onboard_subdomain_needed_title), color = CloudflareOrangeDim, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
      }
      Text(text = stringResource(R.string.socks5_onboard_subdomain_needed_desc), color = textMuted, fontSize = 11.5.sp, lineHeight = 15.5.sp)
      // The clip comes before springPress, so the press handling is bounded by the same 10 dp
      // rounded shape the Surface draws. This class only ever sets the flag to true and never
      // clears it.
      Surface(modifier = Modifier.fillMaxWidth().height(height = 38.dp).clip(shape = RoundedCornerShape(10.dp)).springPress(onClick = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        showSubdomainDialog.value = true
      }), shape = RoundedCornerShape(10.dp), color = CloudflareOrange.copy(alpha = 0.18f), border = BorderStroke(1.dp, CloudflareOrange.copy(alpha = 0.5f)), content = { Socks5OnboardingSubdomainButtonLabel() })
    }
  }
}

/** Label of the button that opens the subdomain dialog. */
@Composable
internal fun Socks5OnboardingSubdomainButtonLabel() {
  // Filling the whole 38 dp high, full-width Surface is what lets Center put the label in the
  // middle both ways.
  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Text(text = stringResource(R.string.socks5_onboard_subdomain_btn_setup), color = CloudflareOrange, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
  }
}
