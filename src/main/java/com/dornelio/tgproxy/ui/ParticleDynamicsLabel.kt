/*
 * Shows a small label whose text comes from a string resource and whose color is read from a
 * State. isSelected is fixed when the label is built, so a new instance is needed to switch
 * between bold and normal weight.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ParticleDynamicsLabel(
    private val labelRes: Int,
    private val isSelected: Boolean,
    private val textColor: State<Color>,
) {

    @Composable
    fun Content() {
        // Reading textColor.value here makes this Text recompose when that State changes.
        Text(
            stringResource(labelRes),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            color = textColor.value,
            fontSize = 11.5.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
