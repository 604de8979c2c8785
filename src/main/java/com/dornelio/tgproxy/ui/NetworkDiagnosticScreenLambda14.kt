/*
 * Packs fifteen arguments, including an onValueChange callback taking a Float and an onClick
 * callback, into an object Compose invokes as a composable lambda that calls
 * networkDiagnosticContent14.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Every field is read-only, so rendering a different value needs a new instance.
 */
class NetworkDiagnosticScreenLambda14(
    private val background: Long,
    private val foreground: Long,
    private val steps: Int,
    private val accent: Long,
    private val scale: Double,
    private val rows: Int,
    private val enabled: Boolean,
    private val expanded: Boolean,
    private val visible: Boolean,
    private val onValueChange: (Float) -> Unit,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val padding: Int,
    private val gap: Int,
    private val depth: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and changed vary between calls; all other arguments come from the fields.
     */
    override operator fun invoke(composer: Composer, changed: Int) = networkDiagnosticContent14(this.background, this.foreground, this.steps, this.accent, this.scale, this.rows, this.enabled, this.expanded, this.visible, this.onValueChange, this.onClick, this.modifier, this.padding, this.gap, this.depth, composer, changed)
}
