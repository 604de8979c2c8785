/*
 * Groups eleven navigation icon composables under one object, each forwarding its arguments
 * unchanged to a matching top-level icon function. All share the same defaults: a 24 dp square and
 * a tint taken from the protocol color scheme's primary color. Callers can therefore draw a
 * standard icon with no arguments and override only what differs.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Each tint default reads LocalProtocolColors at the call site during composition, so it follows
 * the nearest provider in scope rather than a fixed color.
 */
object DornelioNavIcons {

    /**
     * Passing any modifier replaces the size default entirely, so a caller that supplies only
     * padding must chain size(24.dp) itself to keep the 24 dp square.
     */
    @Composable
    fun Settings(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
    ) = DornelioIconSettings(modifier, tint)

    @Composable
    fun ArrowLeft(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
    ) = DornelioIconArrowLeft(modifier, tint)

    @Composable
    fun ArrowDown(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
    ) = DornelioIconArrowDown(modifier, tint)

    @Composable
    fun ArrowUp(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
    ) = DornelioIconArrowUp(modifier, tint)

    @Composable
    fun ChevronRight(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
    ) = DornelioIconChevronRight(modifier, tint)

    @Composable
    fun Close(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
    ) = DornelioIconClose(modifier, tint)

    @Composable
    fun Expand(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
    ) = DornelioIconExpand(modifier, tint)

    @Composable
    fun AccordionExpand(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
    ) = DornelioIconAccordionExpand(modifier, tint)

    @Composable
    fun AccordionCollapse(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
    ) = DornelioIconAccordionCollapse(modifier, tint)

    @Composable
    fun Search(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
    ) = DornelioIconSearch(modifier, tint)

    /**
     * Only Refresh takes a rotation, passed on in degrees to its delegate; the 0f default leaves
     * the rotation at zero.
     */
    @Composable
    fun Refresh(
        modifier: Modifier = Modifier.size(24.dp),
        tint: Color = LocalProtocolColors.current.primary,
        rotationDegrees: Float = 0f,
    ) = DornelioIconRefresh(modifier, tint, rotationDegrees)
}
