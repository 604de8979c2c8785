/*
 * Draws an animated mascot logo, a plane with a cat and eyes, into a DrawScope, and adds rising
 * spark particles while pulsing. A nanosecond clock is turned into seconds and drives the
 * floating, the rumble while connecting, the roll and the particle motion; disabled animations
 * freeze that clock at zero. The base paths are scaled to the canvas once for each size and kept
 * in caller-owned mutable state for reuse on later frames. The drawing order is particles, then
 * plane fill, wing shadow, optional glow, plane outline, cat fill, eyes, eye outline and cat
 * outline, all under one vertical translate and one rotation.
 */
package com.dornelio.tgproxy.ui.icon

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import com.dornelio.tgproxy.ui.ProxyUiState
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import kotlin.math.PI
import kotlin.math.sin

private fun drawDornelioLogo(
    time: State<Number>,
    isPulsing: Boolean,
    isAnimationsDisabled: State<Boolean>,
    animatedLiftDp: State<Dp>,
    cachedScaledPaths: MutableState<MascotScaledPaths?>,
    cachedWidth: MutableState<Float>,
    cachedHeight: MutableState<Float>,
    basePlane: Path,
    baseWing: Path,
    baseCat: Path,
    baseEyes: Path,
    planeFillColor: State<Color>,
    wingShadowColor: State<Color>,
    planeStrokeColor: State<Color>,
    catFillColor: State<Color>,
    eyesColor: State<Color>,
    catStrokeColor: State<Color>,
    glowIntensity: Float,
    strokeWidth: Float,
    state: ProxyUiState,
    particles: List<MascotParticle>,
    colors: ProtocolColors,
    scope: DrawScope
) {
    val liftPx = with(scope) { animatedLiftDp.value.toPx() }
    // The clock value is divided by 1e9, so it is read as nanoseconds. Freezing it at 0 makes
    // every sin term below zero, which stops the floating, rumble and roll.
    val timeSec = if (isAnimationsDisabled.value) 0f else time.value.toFloat() / 1_000_000_000f
    val size = scope.size.minDimension

    // Центр логотипа + плавное "парение" в активном состоянии.
    val floatSpeed = 2.0f
    // The amplitude is 2.2% of the smaller side, so a 300 px canvas floats ±6.6 px with a period
    // of 2π/2 ≈ 3.14 s.
    val floatAmp = if (isPulsing) size * 0.022f else 0f
    val floatOffset = if (isPulsing) sin(timeSec * floatSpeed) * floatAmp else 0f

    // Лёгкая тряска при подключении.
    val rumbleOffset = if (state == ProxyUiState.CONNECTING) {
        // At 36 rad/s the shake runs at about 5.7 Hz, with an amplitude of 0.7% of size (2.1 px at
        // 300).
        val p = timeSec * 36f
        sin(p) * (size * 0.007f)
    } else 0f

    // Покачивание самолётика вокруг центра.
    val rollAngleDeg = if (isPulsing) sin(timeSec * 1.4f) * 2f else 0f

    // Only the particles use this point; the logo itself gets the same offsets through the
    // translate below.
    val effectiveCenter = Offset(
        scope.size.width / 2f,
        scope.size.height / 2f + liftPx + floatOffset + rumbleOffset
    )

    // --- Искры/тяга ---
    if (isPulsing && !isAnimationsDisabled.value) {
        particles.forEach { p ->
            val t = (timeSec * p.speed + p.phase) % 1f
            // Each particle starts 0.32·size below the center and rises 0.65·size per cycle, so at
            // size 300 it goes from +96 px to −99 px.
            val py = effectiveCenter.y + size * 0.32f - t * (size * 0.65f)
            val px = effectiveCenter.x + p.relX * size + (sin(timeSec * 2.8f + p.phase * 6.28f) * (size * 0.024f))
            // sin(tπ) is 0 at both ends of the cycle and reaches p.alpha at t = 0.5, so sparks
            // fade in and out instead of popping.
            val fade = sin(t * PI.toFloat()) * p.alpha
            val col = fade.coerceIn(0f, 1f)
            // Три круга: цветной ореол, светлая середина и белое ядро.
            scope.drawCircle(colors.primary.copy(alpha = (col * 0.85f).coerceIn(0f, 1f)), radius = p.radiusPx, center = Offset(px, py))
            scope.drawCircle(colors.light.copy(alpha = col), radius = p.radiusPx * 0.55f, center = Offset(px, py))
            scope.drawCircle(Color.White.copy(alpha = (col * 0.95f).coerceIn(0f, 1f)), radius = p.radiusPx * 0.28f, center = Offset(px, py))
        }
    }

    // Кэшируем трансформированные пути по размеру — иначе каждый кадр
    // создавались бы 4 новых Path + 4 ComposePath (большое выделение объектов).
    if (cachedScaledPaths.value == null || cachedWidth.value != scope.size.width || cachedHeight.value != scope.size.height) {
        cachedWidth.value = scope.size.width
        cachedHeight.value = scope.size.height

        // These are the source bounds of the base paths, 637 wide by 619 high.
        val rect = RectF(1f, 0f, 638f, 619f)
        val paddingFraction = 0.08f
        val padding = size * paddingFraction

        val availW = scope.size.width - (padding * 2)
        val availH = scope.size.height - (padding * 2)
        // The scale is the same on both axes so the shape keeps its aspect. On a 300×300 canvas
        // the padding is 24 px and the space is 252 px, so the scale is min(252/637, 252/619) ≈
        // 0.3956.
        val scaleFactor = kotlin.math.min(
            availW / rect.width(),
            availH / rect.height()
        )

        // This centers the scaled bounds and removes their scaled offset. In the 300 px example
        // translateX ≈ 24 − 0.40 ≈ 23.6 and translateY ≈ (300 − 244.9)/2 ≈ 27.6.
        val translateX = (scope.size.width - (rect.width() * scaleFactor)) / 2f - (rect.left * scaleFactor)
        val translateY = (scope.size.height - (rect.height() * scaleFactor)) / 2f - (rect.top * scaleFactor)

        val m = Matrix()
        // postScale before postTranslate means points are scaled first, then shifted in screen
        // pixels.
        m.postScale(scaleFactor, scaleFactor)
        m.postTranslate(translateX, translateY)

        // Each base path is copied through the Path copy constructor before it is transformed, so
        // the base paths stay unscaled for later rebuilds.
        cachedScaledPaths.value = MascotScaledPaths(
            Path(basePlane).apply { transform(m) }.asComposePath(),
            Path(baseWing).apply { transform(m) }.asComposePath(),
            Path(baseCat).apply { transform(m) }.asComposePath(),
            Path(baseEyes).apply { transform(m) }.asComposePath()
        )
    }
    val cached = cachedScaledPaths.value ?: return

    // Смещаем логотип по вертикали: подъём + парение + тряска.
    scope.translate(
        0f,
        liftPx + floatOffset + rumbleOffset
    ) {
        // Покачивание самолётика вокруг центра.
        withTransform({
            // The pivot is the canvas center inside the translated frame, so the roll turns around
            // the logo's shifted center.
            rotate(rollAngleDeg, pivot = Offset(scope.size.width / 2f, scope.size.height / 2f))
        }) {

        // Рисуем сам самолётик под котом
        drawPath(
            path = cached.planePath,
            color = planeFillColor.value
        )

        // Рисуем внутреннюю тень
        drawPath(
            path = cached.wingShadowPath,
            color = wingShadowColor.value
        )

        // With intensity 1 the glow alpha is 0.24 and its width is 3× strokeWidth. It is drawn
        // before the plane outline so the sharp outline ends up on top.
        if (isPulsing && glowIntensity > 0f) {
            // Мягкое цветное "неоновое" свечение — широкий полупрозрачный ореол.
            drawPath(
                path = cached.planePath,
                color = planeStrokeColor.value.copy(alpha = (0.24f * glowIntensity).coerceIn(0f, 0.8f)),
                style = Stroke(width = strokeWidth * (2.2f + 0.8f * glowIntensity), cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }

        // Контур самолётика
        drawPath(
            path = cached.planePath,
            color = planeStrokeColor.value,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )

        // Тело кота
        drawPath(
            path = cached.catPath,
            color = catFillColor.value
        )

        // Глаза
        drawPath(
            path = cached.eyesPath,
            color = eyesColor.value
        )

        // The half-transparent white eye outline appears only while pulsing and is drawn before
        // the cat outline.
        if (isPulsing) {
            // Небольшой контур-обводка вокруг "глаз" для ощущения включения.
            drawPath(
                path = cached.eyesPath,
                color = Color.White.copy(alpha = 0.5f),
                style = Stroke(width = strokeWidth * 1.4f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }

        // Обводка кота
        drawPath(
            path = cached.catPath,
            color = catStrokeColor.value,
            style = Stroke(width = strokeWidth * 0.85f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
        }
    }

}
