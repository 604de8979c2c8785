/*
 * Packs ten arguments for networkDiagnosticContent11 into an object Compose can invoke as a
 * composable lambda with a Composer and a changed bitmask.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class NetworkDiagnosticScreenLambda11(
    private val index: Int,
    private val color: Long,
    private val label: String,
    private val unit: String,
    private val text: String,
    private val timeoutMs: Long,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val topPadding: Int,
    private val bottomPadding: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Each call passes the captured fields in their fixed order plus the caller's composer and
     * changed unaltered.
     */
    override operator fun invoke(composer: Composer, changed: Int) = networkDiagnosticContent11(this.index, this.color, this.label, this.unit, this.text, this.timeoutMs, this.onClick, this.modifier, this.topPadding, this.bottomPadding, composer, changed)
}
