/*
 * Captures one row's index, address, failure type, colours, selection and connection flags and
 * click handler. These go to homeScreenLambda68 with the Composer and Int on each call.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import com.dornelio.tgproxy.core.FailureType
import com.dornelio.tgproxy.ui.theme.ProtocolColors

class HomeScreenLambda68(
    val progress: State<Float>,
    val uiState: ProxyUiState,
    val isConnected: Boolean,
    val index: Int,
    val address: String,
    val failureType: FailureType,
    val colors: ProtocolColors,
    val isSelected: Boolean,
    val onClick: () -> Unit,
    val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * progress is kept as a State, so every recomposition that runs this reads its current value.
     */
    override fun invoke(p1: Composer, p2: Int) = homeScreenLambda68(progress, uiState, isConnected, index, address, failureType, colors, isSelected, onClick, count, p1, p2)
}
