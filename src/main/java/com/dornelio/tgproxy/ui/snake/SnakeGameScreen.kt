/*
 * Builds the snake game screen from Compose state holders that are remembered once and shared by
 * the board drawing, the toolbar and the game effects. A lifecycle observer, the measured board
 * size and a pending-round slot together key one effect, which either runs a queued reset or runs
 * the frame loop with the board geometry. Swipes go into an input queue, and each Canvas draw
 * reads the latest render frame. Sound and haptic toggles go to the acoustic engine, and the
 * haptic toggle is combined with the app-wide vibration settings. Two bottom sheets hold the speed
 * and training settings and the top ten scores.
 */
package com.dornelio.tgproxy.ui.snake

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.HapticProfile
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.delay

// Top-level helpers for the snake game screen.
// Their functions read and write the screen's Compose state holders, and one helper
// toggles haptic feedback on the acoustic engine.

private fun readIsAppResumed(isAppResumed: MutableState<Boolean>): Boolean = isAppResumed.value
private fun writeIsAppResumed(isAppResumed: MutableState<Boolean>, value: Boolean) {
    isAppResumed.value = value
}
private fun readIsAiMode(isAiMode: MutableState<Boolean>): Boolean = isAiMode.value
private fun writeIsAiMode(isAiMode: MutableState<Boolean>, value: Boolean) {
    isAiMode.value = value
}
private fun readWallsKill(wallsKill: MutableState<Boolean>): Boolean = wallsKill.value
private fun writeWallsKill(wallsKill: MutableState<Boolean>, value: Boolean) {
    wallsKill.value = value
}
private fun readShowLeaderboard(showLeaderboard: MutableState<Boolean>): Boolean = showLeaderboard.value
private fun writeShowLeaderboard(showLeaderboard: MutableState<Boolean>, value: Boolean) {
    showLeaderboard.value = value
}
private fun readShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value
private fun writeShowSettings(showSettings: MutableState<Boolean>, value: Boolean) {
    showSettings.value = value
}
private fun readScore(score: MutableIntState): Int = score.intValue
private fun writeScore(score: MutableIntState, value: Int) {
    score.intValue = value
}
private fun readHighScore(highScore: MutableIntState): Int = highScore.intValue
private fun writeHighScore(highScore: MutableIntState, value: Int) {
    highScore.intValue = value
}
private fun readGeneration(generation: MutableIntState): Int = generation.intValue
private fun writeGeneration(generation: MutableIntState, value: Int) {
    generation.intValue = value
}
private fun readIsDead(isDead: MutableState<Boolean>): Boolean = isDead.value
private fun writeIsDead(isDead: MutableState<Boolean>, value: Boolean) {
    isDead.value = value
}
private fun readGameState(gameState: MutableState<SnakeGameState>): SnakeGameState = gameState.value
private fun writeGameState(gameState: MutableState<SnakeGameState>, state: SnakeGameState) {
    gameState.value = state
}
private fun readRenderFrame(renderFrame: MutableState<SnakeRenderFrame>): SnakeRenderFrame = renderFrame.value
private fun writeRenderFrame(renderFrame: MutableState<SnakeRenderFrame>, frame: SnakeRenderFrame) {
    renderFrame.value = frame
}
private fun readStepAccumulatorNanos(stepAccumulatorNanos: MutableLongState): Long = stepAccumulatorNanos.longValue
private fun writeStepAccumulatorNanos(stepAccumulatorNanos: MutableLongState, value: Long) {
    stepAccumulatorNanos.longValue = value
}
private fun readSoundEnabled(soundEnabled: MutableState<Boolean>): Boolean = soundEnabled.value
private fun writeSoundEnabled(soundEnabled: MutableState<Boolean>, value: Boolean) {
    soundEnabled.value = value
}
private fun readHapticEnabled(hapticEnabled: MutableState<Boolean>): Boolean = hapticEnabled.value
private fun writeHapticEnabled(hapticEnabled: MutableState<Boolean>, value: Boolean) {
    hapticEnabled.value = value
}
/**
 * These two are read-only because they wrap collectAsState results from preference flows, which
 * the screen never writes.
 */
private fun readIsGlobalVibrationDisabled(isGlobalVibrationDisabled: State<Boolean>): Boolean = isGlobalVibrationDisabled.value
private fun readGlobalHapticProfile(globalHapticProfile: State<HapticProfile>): HapticProfile = globalHapticProfile.value
private fun readSelectedSpeed(selectedSpeed: MutableState<SnakeSpeed>): SnakeSpeed = selectedSpeed.value
private fun writeSelectedSpeed(selectedSpeed: MutableState<SnakeSpeed>, value: SnakeSpeed) {
    selectedSpeed.value = value
}
private fun readParticleLimit(particleLimit: MutableIntState): Int = particleLimit.intValue
private fun writeParticleLimit(particleLimit: MutableIntState, value: Int) {
    particleLimit.intValue = value
}
private fun readBlurRadius(blurRadius: State<Float>): Float = blurRadius.value
/**
 * Flips the local switch and then sends the engine the combined flag, so haptics stay off while
 * the global setting mutes vibration even if the local switch is on.
 */
private fun toggleHapticEnabled(
    acousticEngine: SnakeAcousticEngine,
    isHapticGloballyMuted: Boolean,
    hapticEnabled: MutableState<Boolean>,
) {
    writeHapticEnabled(hapticEnabled, !readHapticEnabled(hapticEnabled))
    acousticEngine.setHapticEnabled(readHapticEnabled(hapticEnabled) && !isHapticGloballyMuted)
}

/**
 * Fixed board palette that does not follow the theme; the theme accent is used only for particles
 * and controls.
 */
private val boardColor = Color(0xFF070B10)
private val foodColor = Color(0xFFFF2E63)
private val bodyColor = Color(0xFF2BD47D)
private val headColor = Color(0xFFB8FFD9)
private val wallColor = Color(0xFFFF1744)

/**
 * The snake game: a board drawn from the render frame, the score line, the toolbar toggles, the
 * settings sheet (speed, AI training) and the leaderboard. The frame loop runs while the app is
 * resumed and is restarted around every new round.
 */
@Composable
fun SnakeGameScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val prefs = DornelioApplication.instance.prefsManager
    val accent = LocalProtocolColors.current.primary

    // Created once per composition and kept across recompositions; the leaderboard and acoustic
    // engine get the application context rather than the composition's context.
    val controller = remember { SnakeController() }
    val leaderboard = remember { SnakeLeaderboardManager(context.applicationContext) }
    val acousticEngine = remember { SnakeAcousticEngine(context.applicationContext) }
    val particlePool = remember { ParticlePool() }
    val inputQueue = remember { SnakeInputQueue() }
    // Snapshot of the controller's state at first composition, used to seed score, generation,
    // game state and the first render frame so they all start in agreement.
    val firstState = remember { controller.state }

    // Seeded from the current lifecycle state so the first frame-loop launch already knows whether
    // the app is resumed; the observer below keeps it current afterwards.
    val isAppResumed = remember { mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    val isAiMode = remember { mutableStateOf(false) }
    // Copied from the controller here and written back on every toggle, so the Canvas border and
    // the controller's wall rule always match.
    val wallsKill = remember { mutableStateOf(controller.wallsKill) }
    val showLeaderboard = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val score = remember { mutableIntStateOf(firstState.score) }
    // The best stored score, or 0 when the leaderboard is empty.
    val highScore = remember { mutableIntStateOf(leaderboard.getTopScores(limit = 1).firstOrNull()?.score ?: 0) }
    val generation = remember { mutableIntStateOf(firstState.generation) }
    val isDead = remember { mutableStateOf(false) }
    val gameState = remember { mutableStateOf(firstState) }
    val renderFrame = remember {
        // The previous and current bodies are the same list and alpha is 1, so the first draw
        // shows the snake resting in its cells with no slide.
        mutableStateOf(SnakeRenderFrame(firstState.bodyCoords, firstState.bodyCoords, 1f, SnakeDir.RIGHT, firstState.foodX, firstState.foodY))
    }
    // Shared by the frame loop and the reset functions, which all receive this holder.
    val stepAccumulatorNanos = remember { mutableLongStateOf(0L) }
    val soundEnabled = remember { mutableStateOf(true) }
    val hapticEnabled = remember { mutableStateOf(true) }
    val selectedSpeed = remember { mutableStateOf(SnakeSpeed.NORMAL) }
    val isGlobalVibrationDisabled = prefs.vibrationDisabledFlow.collectAsState()
    val globalHapticProfile = prefs.hapticProfileFlow.collectAsState()
    // Recomputed on every recomposition from the two collected preference values, and used as the
    // key of the effect that pushes haptics to the engine.
    val isHapticGloballyMuted = HapticProfile.isVibrationMuted(
        readIsGlobalVibrationDisabled(isGlobalVibrationDisabled),
        readGlobalHapticProfile(globalHapticProfile)
    )
    val boardSize = remember { mutableStateOf(IntSize.Zero) }
    // A new round is set up with the frame loop stopped: the loop keeps the bodies it started with,
    // so it must start again after the reset has written the new frame.
    val roundRequest = remember { mutableStateOf<(suspend () -> Unit)?>(null) }
    // Wraps a reset so that inputQueue.clear() runs before it. Storing the lambda changes a key of
    // the frame-loop effect, so the running loop is cancelled before the reset executes.
    val requestRound: (suspend () -> Unit) -> Unit = { reset ->
        roundRequest.value = {
            inputQueue.clear()
            reset()
        }
    }

    // Runs again whenever the global mute changes, sending the engine the same combined flag that
    // toggleHapticEnabled sends.
    LaunchedEffect(isHapticGloballyMuted) {
        acousticEngine.setHapticEnabled(readHapticEnabled(hapticEnabled) && !isHapticGloballyMuted)
    }
    // Only resume and pause events change the flag. The returned object is the effect's dispose
    // result, and it runs when lifecycleOwner changes or the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> writeIsAppResumed(isAppResumed, true)
                Lifecycle.Event.ON_PAUSE -> writeIsAppResumed(isAppResumed, false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        SnakeGameScreenLifecycleResult(lifecycleOwner, observer)
    }
    // Keyed on Unit, so its dispose result runs only when the screen leaves composition, with the
    // engine and particle pool that were remembered above.
    DisposableEffect(Unit) { SnakeGameScreenReleaseResult(acousticEngine, particlePool) }

    // Restarts whenever the resumed flag, the board size or the pending round changes. Pausing
    // cancels the running loop, and resuming launches a new one.
    LaunchedEffect(readIsAppResumed(isAppResumed), boardSize.value, roundRequest.value) {
        val pending = roundRequest.value
        val size = boardSize.value
        if (pending != null) {
            // After the reset, clearing the slot changes a key again, so the effect relaunches
            // with no pending round and starts the frame loop on the fresh state.
            pending()
            roundRequest.value = null
        } else if (size.width > 0 && size.height > 0) {
            // Same geometry as the Canvas uses: the cell size is the smaller fit of the two axes,
            // and the grid is centered. For example, a 1080×900 board with a 20×20 grid gives a 45
            // px cell, a 900×900 grid, and margins of 90 px horizontally and 0 px vertically.
            val cellDim = minOf(size.width / controller.gridWidth.toFloat(), size.height / controller.gridHeight.toFloat())
            val gridPixelWidth = cellDim * controller.gridWidth
            val gridPixelHeight = cellDim * controller.gridHeight
            runSnakeFrameLoop(
                isAppResumed, renderFrame, particlePool,
                (size.width - gridPixelWidth) / 2f, cellDim, (size.height - gridPixelHeight) / 2f,
                gridPixelWidth, gridPixelHeight, inputQueue, controller, acousticEngine, leaderboard,
                wallsKill, isDead, stepAccumulatorNanos, isAiMode, selectedSpeed, gameState,
                score, generation, highScore
            )
        }
    }
    // In AI mode a death trains one generation and the next round starts by itself.
    LaunchedEffect(readIsDead(isDead), readIsAiMode(isAiMode)) {
        if (readIsDead(isDead) && readIsAiMode(isAiMode)) {
            // If the player leaves AI mode or the death flag clears during this pause, the effect
            // is cancelled and no round is requested.
            delay(700)
            requestRound { advanceGame(controller, isAiMode, generation, renderFrame, gameState, stepAccumulatorNanos, isDead) }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = context.getString(R.string.action_back) }) {
                    backArrowIcon()
                }
                Text(stringResource(R.string.snake_title), color = textWhite, fontSize = 18.sp, modifier = Modifier.weight(1f))
                // Switching AI mode also queues a round reset through resetGameFromMenu, so the
                // new mode starts on a fresh board.
                SnakeToolbarToggle(R.drawable.ic_ai_chat, R.string.snake_ai, readIsAiMode(isAiMode), accent) {
                    writeIsAiMode(isAiMode, !readIsAiMode(isAiMode))
                    requestRound { resetGameFromMenu(controller, renderFrame, gameState, stepAccumulatorNanos, isDead) }
                }
                // Changes the wall rule in place without requesting a new round.
                SnakeToolbarToggle(R.drawable.ic_shield, R.string.snake_walls, readWallsKill(wallsKill), accent) {
                    writeWallsKill(wallsKill, !readWallsKill(wallsKill))
                    controller.wallsKill = readWallsKill(wallsKill)
                }
                SnakeToolbarToggle(
                    if (readSoundEnabled(soundEnabled)) R.drawable.ic_volume_up else R.drawable.ic_volume_off,
                    R.string.snake_sound, readSoundEnabled(soundEnabled), accent
                ) {
                    // The icon is chosen from the same flag, so it updates after the toggle writes
                    // the new value.
                    writeSoundEnabled(soundEnabled, !readSoundEnabled(soundEnabled))
                    acousticEngine.setSoundEnabled(readSoundEnabled(soundEnabled))
                }
                // Delegates to toggleHapticEnabled so the global mute is applied in the same way
                // as in the effect above.
                SnakeToolbarToggle(
                    if (readHapticEnabled(hapticEnabled)) R.drawable.ic_vibrate else R.drawable.ic_vibrate_off,
                    R.string.snake_haptic, readHapticEnabled(hapticEnabled), accent
                ) { toggleHapticEnabled(acousticEngine, isHapticGloballyMuted, hapticEnabled) }
                // The two sheet toggles are independent; if both are open, the leaderboard is
                // drawn later and sits on top.
                SnakeToolbarToggle(R.drawable.ic_crown, R.string.snake_leaderboard_title, readShowLeaderboard(showLeaderboard), accent) {
                    writeShowLeaderboard(showLeaderboard, !readShowLeaderboard(showLeaderboard))
                }
                SnakeToolbarToggle(R.drawable.ic_settings, R.string.snake_settings_title, readShowSettings(showSettings), accent) {
                    writeShowSettings(showSettings, !readShowSettings(showSettings))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 6.dp)) {
                // The generation count is shown only in AI mode.
                Text(stringResource(R.string.snake_hud_score, readScore(score)), color = textWhite, fontSize = 14.sp)
                Text(stringResource(R.string.snake_hud_best, readHighScore(highScore)), color = textMuted, fontSize = 14.sp)
                if (readIsAiMode(isAiMode)) {
                    Text(stringResource(R.string.snake_hud_generation, readGeneration(generation)), color = textMuted, fontSize = 14.sp)
                }
                Text(
                    stringResource(readSelectedSpeed(selectedSpeed).labelKey, speedLabel(readSelectedSpeed(selectedSpeed))),
                    color = accent, fontSize = 13.sp,
                    modifier = Modifier.clickable {
                        val speeds = SnakeSpeed.entries
                        // Cycles through the speeds in declaration order and wraps around. With
                        // three entries, the last (ordinal 2) gives (2 + 1) % 3 = 0, the first.
                        writeSelectedSpeed(selectedSpeed, speeds[(readSelectedSpeed(selectedSpeed).ordinal + 1) % speeds.size])
                    }
                )
            }
            // The measured size feeds boardSize, which keys the frame-loop effect. Each swipe is
            // queued together with the direction of the frame currently drawn.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { boardSize.value = it }
                    .detectSnakeSwipe { dir -> inputQueue.offer(dir, readRenderFrame(renderFrame).direction) }
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val frame = readRenderFrame(renderFrame)
                    val cols = controller.gridWidth
                    val rows = controller.gridHeight
                    // Recomputes the cell size and origin from the Canvas's own size so the
                    // drawing lines up with the loop's geometry.
                    val cell = minOf(size.width / cols, size.height / rows)
                    val origin = Offset((size.width - cell * cols) / 2f, (size.height - cell * rows) / 2f)
                    drawRect(boardColor, origin, Size(cell * cols, cell * rows))
                    if (readWallsKill(wallsKill)) {
                        // The border is drawn only when walls kill, as a stroke over the edge of
                        // the board rectangle.
                        drawRect(wallColor, origin, Size(cell * cols, cell * rows), style = Stroke(width = 2.dp.toPx()))
                    }
                    // Particles are drawn before the food and the snake, so they appear underneath
                    // both.
                    particlePool.drawBatch(this, accent)
                    fun center(x: Float, y: Float) = Offset(origin.x + (x + 0.5f) * cell, origin.y + (y + 0.5f) * cell)
                    drawCircle(foodColor, cell * 0.38f, center(frame.foodX.toFloat(), frame.foodY.toFloat()))
                    // Each segment slides from its previous cell; a step across a wrapped edge
                    // slides out of the board and is drawn again from the other side.
                    for (i in frame.snakeBody.indices.reversed()) {
                        // Segments are drawn from tail to head, so the head ends up painted on top
                        // of the body.
                        val (cx, cy) = frame.snakeBody[i]
                        // A segment with no matching previous entry (a newly grown tail) is drawn
                        // at its current cell without sliding.
                        val (px, py) = frame.prevBody.getOrElse(i) { frame.snakeBody[i] }
                        val dx = wrapDelta(cx - px, cols)
                        val dy = wrapDelta(cy - py, rows)
                        // With alpha 0 the segment sits at its previous cell, and with alpha 1 at
                        // its current cell. For example, moving from x 19 to x 0 on 20 columns
                        // gives dx = 1, so alpha 0.25 puts it at (0 − 0.75) mod 20 = 19.25, just
                        // past the right edge.
                        val x = (cx - dx * (1f - frame.alpha)).mod(cols.toFloat())
                        val y = (cy - dy * (1f - frame.alpha)).mod(rows.toFloat())
                        // The head uses a slightly larger radius and a lighter color than the
                        // body.
                        drawCircle(if (i == 0) headColor else bodyColor, cell * (if (i == 0) 0.45f else 0.4f), center(x, y))
                    }
                }
                // The game-over panel is shown only in manual play; AI mode restarts on its own.
                if (readIsDead(isDead) && !readIsAiMode(isAiMode)) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.align(Alignment.Center).background(Color(0xCC000000), RoundedCornerShape(16.dp)).padding(20.dp)
                    ) {
                        Text(stringResource(R.string.snake_game_over), color = textWhite, fontSize = 20.sp)
                        Text(stringResource(R.string.snake_hud_score, readScore(score)), color = textMuted, fontSize = 14.sp)
                        // Restart goes through requestRound, so the frame loop is stopped while
                        // resetGame runs.
                        TextButton(onClick = { requestRound { resetGame(controller, renderFrame, gameState, stepAccumulatorNanos, isDead) } }) {
                            Text(stringResource(R.string.snake_restart), color = accent)
                        }
                    }
                }
            }
        }
        if (readShowSettings(showSettings)) {
            SnakeSheet(R.string.snake_settings_title, onDismiss = { writeShowSettings(showSettings, false) }) {
                for (speed in SnakeSpeed.entries) {
                    Text(
                        stringResource(speed.labelKey, speedLabel(speed)),
                        color = if (speed == readSelectedSpeed(selectedSpeed)) accent else textWhite,
                        fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth().clickable { writeSelectedSpeed(selectedSpeed, speed) }.padding(vertical = 10.dp)
                    )
                }
                Text(stringResource(R.string.snake_settings_train_title), color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each button trains the given number of generations at once; the HUD
                    // generation is then read back from the controller's state.
                    for ((count, label) in listOf(10 to R.string.snake_settings_train_10, 50 to R.string.snake_settings_train_50)) {
                        TextButton(onClick = {
                            controller.trainBatch(count)
                            writeGeneration(generation, controller.state.generation)
                        }) { Text(stringResource(label), color = accent) }
                    }
                }
            }
        }
        if (readShowLeaderboard(showLeaderboard)) {
            SnakeSheet(R.string.snake_leaderboard_title, onDismiss = { writeShowLeaderboard(showLeaderboard, false) }) {
                // Remembered inside the sheet, so the list is loaded once each time the sheet
                // opens and is reloaded after it is closed and reopened.
                val top = remember { leaderboard.getTopScores(limit = 10) }
                if (top.isEmpty()) {
                    Text(stringResource(R.string.snake_leaderboard_empty), color = textMuted, fontSize = 14.sp)
                }
                top.forEachIndexed { index, entry ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(vertical = 5.dp)) {
                        // The rank starts at 1 from the list position.
                        Text("${index + 1}", color = textMuted, fontSize = 14.sp)
                        Text(entry.playerName, color = textWhite, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        Text(entry.mode, color = textMuted, fontSize = 12.sp)
                        Text(entry.formattedDate(), color = textMuted, fontSize = 12.sp)
                        Text("${entry.score}", color = accent, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

/**
 * Turns a raw step between cells into the shortest signed step on a wrapping axis. On 20 cells, 19
 * becomes −1 and −19 becomes 1, while 10 stays 10 because only values beyond half the size are
 * folded.
 */
private fun wrapDelta(d: Int, size: Int): Int = if (d > size / 2) d - size else if (d < -size / 2) d + size else d

/**
 * Formats the step interval in whole milliseconds, using integer division; 150_000_000 ns gives
 * "150 ms".
 */
private fun speedLabel(speed: SnakeSpeed): String = "${speed.intervalNanos / 1_000_000} ms"

@Composable
private fun SnakeToolbarToggle(icon: Int, label: Int, active: Boolean, accent: Color, onClick: () -> Unit) {
    val description = stringResource(label)
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp).semantics { contentDescription = description }) {
        DornelioIcon(id = icon, modifier = Modifier.size(20.dp), tint = if (active) accent else textMuted)
    }
}

@Composable
private fun SnakeSheet(title: Int, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Any tap on the dimmed backdrop dismisses the sheet.
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onDismiss)) {
        // The empty click handler takes taps on the sheet itself, so they do not reach the
        // backdrop and close it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color(0xFF0D1117), RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .border(1.dp, amoledBorder, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .clickable(enabled = true, onClick = {})
                .padding(20.dp)
        ) {
            // The title is followed by the caller's content in the same column.
            Text(stringResource(title), color = textWhite, fontSize = 17.sp, modifier = Modifier.padding(bottom = 10.dp))
            content()
        }
    }
}
