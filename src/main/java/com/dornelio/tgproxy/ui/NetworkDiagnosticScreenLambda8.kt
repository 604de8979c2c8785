/*
 * Packs fifteen arguments into an object Compose invokes as a composable lambda that calls
 * networkDiagnosticContent8 with them plus the Composer and changed bitmask.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dornelio.tgproxy.core.FailureType

/**
 * failure is nullable and fraction is a Double; both are forwarded exactly as captured.
 */
class NetworkDiagnosticScreenLambda8(
    private val primary: Long,
    private val secondary: Long,
    private val tertiary: Long,
    private val width: Int,
    private val height: Int,
    private val count: Int,
    private val fraction: Double,
    private val failure: FailureType?,
    private val enabled: Boolean,
    private val expanded: Boolean,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val padding: Int,
    private val gap: Int,
    private val depth: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The call is positional, so field order here must follow networkDiagnosticContent8's
     * parameters.
     */
    override operator fun invoke(composer: Composer, changed: Int) = networkDiagnosticContent8(this.primary, this.secondary, this.tertiary, this.width, this.height, this.count, this.fraction, this.failure, this.enabled, this.expanded, this.onClick, this.modifier, this.padding, this.gap, this.depth, composer, changed)
}
