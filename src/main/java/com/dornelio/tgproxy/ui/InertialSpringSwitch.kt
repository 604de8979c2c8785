/*
 * A custom two-state switch built from a clipped Box: animated values for the thumb offset and
 * three colours are derived from checked, and toggleable turns taps into onCheckedChange calls.
 * The switch holds no state of its own, so the thumb only moves when the caller passes a new
 * checked value.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted

/**
 * The app's on/off switch: the thumb slides over on an underdamped spring, so it overshoots a
 * little before it settles, and the track takes [accentColor] while on.
 */
@Composable
fun InertialSpringSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    accentColor: Color = LocalProtocolColors.current.primary,
    modifier: Modifier = Modifier,
) {
    // A 46 dp track minus 3 dp padding on each side leaves 40 dp, so the 18 dp thumb can travel 22
    // dp; at 20 dp it stops 2 dp short of the right padding.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 20.dp else 0.dp,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = Spring.StiffnessMediumLow),
        label = "switchThumb",
    )
    // The track is transparent while off and takes the accent at 28% alpha when on; the three
    // colours use the default animation spec, not the spring.
    val trackColor by animateColorAsState(if (checked) accentColor.copy(alpha = 0.28f) else Color.Transparent, label = "switchTrack")
    val borderColor by animateColorAsState(if (checked) accentColor else amoledBorder, label = "switchBorder")
    val thumbColor by animateColorAsState(if (checked) accentColor else textMuted, label = "switchThumbColor")
    // toggleable sits before padding so the whole 46 by 26 dp pill takes the tap, not just the
    // inner area; indication null turns off the ripple, and Role.Switch lets accessibility
    // services report it as a switch.
    Box(
        modifier = modifier
            .size(width = 46.dp, height = 26.dp)
            .clip(CircleShape)
            .background(trackColor)
            .border(1.dp, borderColor, CircleShape)
            .toggleable(
                value = checked,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .padding(3.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // CenterStart places the thumb at the left, and the offset only ever moves it right.
        Box(
            modifier = Modifier
                .offset(x = thumbOffset)
                .size(18.dp)
                .clip(CircleShape)
                .background(thumbColor),
        )
    }
}
