package com.dornelio.tgproxy.ui

/**
 * Микро-частица фона.
 *
 * @param relX относительная начальная X-позиция
 * @param relY относительная начальная Y-позиция
 * @param sizeDp размер в dp
 * @param speedY вертикальная скорость
 * @param driftXAmp амплитуда горизонтального покачивания
 * @param freqX частота горизонтального покачивания
 * @param phase начальная фаза покачивания
 * @param baseAlpha базовая непрозрачность
 */
internal data class MicroParticle(
    val relX: Float,
    val relY: Float,
    val sizeDp: Float,
    val speedY: Float,
    val driftXAmp: Float,
    val freqX: Float,
    val phase: Float,
    val baseAlpha: Float,
)
