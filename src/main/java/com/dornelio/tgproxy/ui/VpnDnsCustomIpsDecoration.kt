/*
 * Wraps a text field in a bordered, transparent 38dp row with rounded corners and shows a muted
 * placeholder whenever the shared custom IPs text is empty. The class holds the same MutableState
 * that the field edits, so every recomposition re-reads it and the placeholder goes away as soon
 * as any character is typed.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted

/**
 * Decoration box of the custom DNS IPs field: a bordered box that shows a placeholder while the text is empty.
 */
internal class VpnDnsCustomIpsDecoration(private val customIpsText: MutableState<String>) {
    /**
     * Takes the field's innerTextField lambda from the caller and places it inside the decorated
     * box; it does nothing else with the text.
     */
    @Composable
    public operator fun invoke(innerTextField: @Composable () -> Unit) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Transparent)
                .border(1.dp, amoledBorder, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Reading value here ties this composable to the state, so the placeholder shows or
            // hides as the text changes; text made only of spaces is not empty and hides it.
            if (customIpsText.value.isEmpty()) {
                Text(
                    text = stringResource(R.string.vpn_dns_custom_placeholder),
                    color = textMuted.copy(alpha = 0.6f),
                    fontSize = 12.sp
                )
            }
            // Called after the placeholder so the field's text is drawn over it, both aligned to
            // the start of the same Box.
            innerTextField()
        }
    }
}
