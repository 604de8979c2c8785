/*
 * Holds every argument of one icon option call in fields, so a Composer can call this object later
 * as a two-argument function. The call forwards those fields together with the two new values.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import com.dornelio.tgproxy.service.AppIconPreset

// Restart block that re-runs the icon option composable with its captured arguments.
class AppIconOptionRecompose(private val preset: AppIconPreset, private val isSelectedPending: Boolean, private val isActive: Boolean, private val iconShape: Shape, private val amoledSurface: Boolean, private val accent: Color, private val modifier: Modifier, private val onClick: () -> Unit, private val changed: Int, private val changed1: Int) : Function2<Composer?, Int, Unit> {
    /**
     * Passes the stored fields in constructor order to recomposeAppIconOption, followed by the
     * Composer and Int received here as the last two arguments; p0 is nullable.
     */
    override operator fun invoke(p0: Composer?, p1: Int) { recomposeAppIconOption(this.preset, this.isSelectedPending, this.isActive, this.iconShape, this.amoledSurface, this.accent, this.modifier, this.onClick, this.changed, this.changed1, p0, p1) }
}
