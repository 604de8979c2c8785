/*
 * Wraps a call to DornelioSecurityShieldIcon with a fixed color in an object usable as a
 * composable lambda.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class UnofficialBuildShieldIconContent(
    private val telegramCyan: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DornelioSecurityShieldIcon(telegramCyan)
    }
}
