package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.springPress

/** The round chevron in a settings card's header that folds the card open and shut. */
@Composable
fun SettingsCollapseButton(
    expanded: Boolean,
    onToggle: () -> Unit,
    accentColor: Color,
) {
    val rotation by animateFloatAsState(if (expanded) 180f else 0f, label = "collapseChevron")
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .border(1.dp, accentColor.copy(alpha = 0.35f), CircleShape)
            .springPress(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        DornelioIcon(
            R.drawable.ic_arrow_down,
            modifier = Modifier.size(16.dp).rotate(rotation),
            tint = accentColor,
        )
    }
}
