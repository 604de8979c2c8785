/*
 * Captures the arguments of one preview call, including the plate colour and radius, so the object
 * can later be called as a two-argument function that replays them.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import com.dornelio.tgproxy.service.AppIconPreset

// Restart block that re-runs the icon preview composable with its captured arguments.
class AppIconPreviewRecompose(private val preset: AppIconPreset, private val iconShape: Shape, private val amoledSurface: Boolean, private val plateColor: Color, private val plateRadius: Float, private val accent: Color, private val changed: Int, private val changed1: Int) : Function2<Composer?, Int, Unit> {
    /**
     * Uses the same forwarding order as the option block: stored fields first, then the incoming
     * Composer and Int, passed to recomposeAppIconPreview.
     */
    override operator fun invoke(p0: Composer?, p1: Int) { recomposeAppIconPreview(this.preset, this.iconShape, this.amoledSurface, this.plateColor, this.plateRadius, this.accent, this.changed, this.changed1, p0, p1) }
}
