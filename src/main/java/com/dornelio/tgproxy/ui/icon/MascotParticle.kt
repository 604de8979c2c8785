/*
 * Holds per-particle animation values. radiusPx defaults to 0 and is kept separate from radiusDp.
 */
package com.dornelio.tgproxy.ui.icon

private data class MascotParticle(
  val relX: Float,
  val speed: Float,
  val radiusDp: Float,
  val phase: Float,
  val alpha: Float,
  val radiusPx: Float = 0f,
)
