package com.dornelio.tgproxy.ui

/**
 * Per-particle values: the angle is in radians, the radius is a fraction and the size is in pixels.
 */
internal class WarpEnergyParticle(
    val id: Int,
    val initialAngleRad: Float,
    val speedFactor: Float,
    val baseRadiusFraction: Float,
    val sizePx: Float
)
