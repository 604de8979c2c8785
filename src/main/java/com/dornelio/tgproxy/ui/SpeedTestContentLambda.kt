/*
 * Wraps a call to SpeedTestContent with arguments fixed at construction, so invoking this object
 * as a composable renders it; every value is passed through unchanged.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SpeedTestContentLambda(
    private val modifier: Modifier,
    private val text: String,
    private val valueA: Long,
    private val valueB: Long,
    private val flag: Boolean,
    private val count: Int,
) {
    @Composable
    operator fun invoke() {
        SpeedTestContent(
            modifier = modifier,
            text = text,
            valueA = valueA,
            valueB = valueB,
            flag = flag,
            count = count,
        )
    }
}
