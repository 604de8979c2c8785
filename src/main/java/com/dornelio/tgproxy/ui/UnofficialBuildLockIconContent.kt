/*
 * Wraps a call to DornelioGatewayLockIcon with a fixed color in an object that can stand in for a
 * composable lambda.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class UnofficialBuildLockIconContent(
    private val warningAmber: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DornelioGatewayLockIcon(warningAmber)
    }
}
