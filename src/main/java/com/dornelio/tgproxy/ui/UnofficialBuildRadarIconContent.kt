/*
 * Wraps a call to DornelioCounterfeitRadarIcon with a fixed color in an object usable as a
 * composable lambda.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class UnofficialBuildRadarIconContent(
    private val alertRed: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DornelioCounterfeitRadarIcon(alertRed)
    }
}
