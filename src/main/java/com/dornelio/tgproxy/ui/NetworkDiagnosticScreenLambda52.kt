/*
 * Packs sixteen arguments into an object Compose invokes as a composable lambda, forwarding them
 * with the Composer and changed bitmask to networkDiagnosticContent52.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dornelio.tgproxy.core.FailureType

/**
 * failure may be null, and onSelect accepts a nullable DetectedDpiSystem, so both pass a missing
 * value through as null.
 */
class NetworkDiagnosticScreenLambda52(
    private val background: Long,
    private val foreground: Long,
    private val accent: Long,
    private val rank: Int,
    private val failure: FailureType?,
    private val enabled: Boolean,
    private val expanded: Boolean,
    private val selected: Boolean,
    private val visible: Boolean,
    private val timestamp: Long,
    private val onRetry: () -> Unit,
    private val onSelect: (DetectedDpiSystem?) -> Unit,
    private val modifier: Modifier,
    private val columns: Int,
    private val rows: Int,
    private val spacing: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Argument order here must match networkDiagnosticContent52's parameter list, since the call
     * is positional.
     */
    override operator fun invoke(composer: Composer, changed: Int) = networkDiagnosticContent52(this.background, this.foreground, this.accent, this.rank, this.failure, this.enabled, this.expanded, this.selected, this.visible, this.timestamp, this.onRetry, this.onSelect, this.modifier, this.columns, this.rows, this.spacing, composer, changed)
}
