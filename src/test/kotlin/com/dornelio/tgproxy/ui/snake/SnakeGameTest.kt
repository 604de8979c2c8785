/*
 * Plays the snake game through real touch events and reads the board back from the drawn pixels.
 * open() shows home and opens the game from the toolbar. idle() steps the main looper in 16 ms
 * slices so the game's frames run. board() draws the window to a bitmap and finds the board's
 * edges, the head, the food and the body by exact pixel colours, giving positions in cell units.
 * eatOnce steers with swipe() from those readings. The tests check movement speed, turning rules,
 * growth, walls, the saved best score, the autopilot and the speed setting.
 */
package com.dornelio.tgproxy.ui.snake

import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.ui.MainActivity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.time.Duration
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SnakeGameTest {
    /**
     * Set by open() and used by swipe() and board(), so open() must run first in every test.
     */
    private lateinit var activity: MainActivity

    private fun open(): ActivityController<MainActivity> {
        val controller = Screen.home()
        activity = controller.get()
        // The toolbar entry at index 3 opens the game screen.
        Screen.clickToolbar(3)
        return controller
    }

    // One frame at a time: a long idleFor runs the game's frames only at its end.
    private fun idle(ms: Long) = repeat(((ms + 15) / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    private fun texts() = Screen.texts()

    /**
     * Fails with NoSuchElementException if no "Score: " text is on screen.
     */
    private fun score(): Int = texts().first { it.startsWith("Score: ") }.removePrefix("Score: ").toInt()

    private fun click(label: String) = Screen.click(label)

    /**
     * Each swipe is a 60 px drag from a point halfway across the window and 60% of the way down,
     * in the direction's dx/dy.
     */
    private fun swipe(dir: SnakeDir) {
        val root = activity.window.decorView
        val x = root.width / 2f
        val y = root.height * 0.6f
        // All three events share this down time, so they read as one gesture.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, dx: Float, dy: Float) =
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x + dx, y + dy, 0))
        send(MotionEvent.ACTION_DOWN, 0f, 0f)
        send(MotionEvent.ACTION_MOVE, dir.dx * 60f, dir.dy * 60f)
        send(MotionEvent.ACTION_UP, dir.dx * 60f, dir.dy * 60f)
    }

    /** Board cells read from the drawn screen: head centre (interpolated), food cell and body area. */
    private class Board(val headX: Float, val headY: Float, val foodX: Int, val foodY: Int, val bodyPixels: Int)

    private fun board(): Board {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        var left = Int.MAX_VALUE; var right = -1
        var hx = 0f; var hy = 0f; var hn = 0; var fx = 0f; var fy = 0f; var fn = 0; var bn = 0
        var top = Int.MAX_VALUE
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            // The pixel is masked to an unsigned 32-bit value so it compares equal to the Long
            // colour constants.
            when (pixels[y * bitmap.width + x].toLong() and 0xFFFFFFFFL) {
                // Pixels of the board's background colour set its left, right and top edges. The
                // other three colours are summed for the head and the food centres and counted for
                // the body.
                0xFF070B10L -> { left = minOf(left, x); right = maxOf(right, x); top = minOf(top, y) }
                0xFFB8FFD9L -> { hx += x; hy += y; hn++ }
                0xFFFF2E63L -> { fx += x; fy += y; fn++ }
                0xFF2BD47DL -> bn++
            }
        }
        /**
         * The board is 20 cells wide. For example, 400 px from left to right gives 20 px per cell.
         */
        val cell = (right - left + 1) / 20f
        /**
         * A pixel at left + 30 with 20 px cells maps to 30 / 20 − 0.5 = 1.0, the centre of cell 1.
         */
        fun cx(px: Float) = (px - left) / cell - 0.5f
        fun cy(py: Float) = (py - top) / cell - 0.5f
        /**
         * The head stays fractional so motion between frames can be measured. The food is rounded
         * to its cell.
         */
        return Board(cx(hx / hn), cy(hy / hn), cx(fx / fn).roundToInt(), cy(fy / fn).roundToInt(), bn)
    }

    /** Steers the snake onto the food with swipes read off the screen; returns the board just before it ate. */
    private fun eatOnce(): Board {
        val start = score()
        var last = board()
        var before = last
        // 1500 frames of 16 ms give the snake about 24 s of game time to reach the food.
        repeat(1500) {
            idle(16)
            if (score() > start) return before
            val now = board()
            val dx = now.headX - last.headX
            val dy = now.headY - last.headY
            // Steering only happens when the head moved less than 2 cells since the last frame,
            // but did move.
            if (kotlin.math.abs(dx) < 2 && kotlin.math.abs(dy) < 2 && (dx != 0f || dy != 0f)) {
                if (kotlin.math.abs(dx) > kotlin.math.abs(dy)) {
                    // While moving sideways, the snake turns up or down as soon as it is off the
                    // food's row.
                    if (now.headY.roundToInt() != now.foodY) swipe(if (now.foodY > now.headY) SnakeDir.DOWN else SnakeDir.UP)
                } else {
                    // While moving vertically, row is the next row the head enters: the one below
                    // when dy > 0, the one above otherwise. It turns toward the food just before
                    // reaching the food's row.
                    val row = if (dy > 0) floor(now.headY).toInt() + 1 else ceil(now.headY).toInt() - 1
                    if (row == now.foodY) swipe(if (now.foodX > now.headX) SnakeDir.RIGHT else SnakeDir.LEFT)
                }
            }
            // before trails last by one frame, so the board returned is the one drawn just before
            // the frame where the score went up.
            before = last
            last = now
        }
        throw AssertionError("the snake never reached the food")
    }

    @Test
    fun gameStartsAndTheSnakeMoves() {
        open()
        assertTrue(texts().contains("Score: 0"))
        val first = board()
        idle(1000)
        val moved = board().headX - first.headX
        // In one second the head must move 6 to 10 cells to the right.
        assertTrue("head moved $moved cells", moved in 6f..10f)
    }

    @Test
    fun swipesTurnButNeverReverse() {
        open()
        idle(300)
        swipe(SnakeDir.LEFT)
        val a = board(); idle(400); val b = board()
        // The left swipe was ignored and the head kept moving right.
        assertTrue(b.headX > a.headX)
        swipe(SnakeDir.UP)
        idle(300)
        val c = board(); idle(400); val d = board()
        assertTrue(d.headY < c.headY)
        // Moving up leaves the column unchanged.
        assertEquals(c.headX, d.headX, 0.01f)
        swipe(SnakeDir.DOWN)
        idle(300)
        val e = board()
        // DOWN reverses UP, so it is ignored and the head keeps rising.
        assertTrue(e.headY < d.headY)
    }

    @Test
    fun eatingGrowsAndScores() {
        open()
        val before = eatOnce()
        idle(300)
        assertEquals(1, score())
        // After eating, the body must cover more than 1.25 times the pixels it covered before.
        assertTrue(board().bodyPixels > before.bodyPixels * 1.25f)
    }

    @Test
    fun wallEndsTheGameAndTheScoreOutlivesARestart() {
        open()
        eatOnce()
        click("Deadly walls")
        // With deadly walls switched on, 5 s of play must reach a wall.
        idle(5000)
        assertTrue(texts().contains("Game over"))
        open()
        // Reopening the game shows a nonzero best score, so the score from the finished game was
        // kept.
        assertTrue(texts().any { it.startsWith("Best: ") && it != "Best: 0" })
        click("Leaderboard")
        assertTrue(texts().contains("MANUAL"))
    }

    @Test
    fun aiPlaysByItself() {
        open()
        click("AI autopilot")
        assertTrue(texts().contains("Gen: 150"))
        Screen.waitFor("the autopilot to eat") { score() > 0 }
    }

    @Test
    fun speedChangesTheStepRate() {
        open()
        idle(200)
        // The normal rate in cells per second is the head's travel over 0.8 s.
        val a = board(); idle(800); val normal = (board().headX - a.headX) / 0.8f
        click("Game settings")
        click("Turbo (45 ms)")
        click("Game settings")
        // Adding 20 and taking % 20 counts a wrap across the 20-cell board: going from x 17 to 3
        // gives (3 − 17 + 20) % 20 = 6 cells.
        val b = board(); idle(400); val turbo = ((board().headX - b.headX + 20f) % 20f) / 0.4f
        // Turbo must move more than twice as many cells per second as normal.
        assertTrue("normal $normal, turbo $turbo", normal in 6f..10f && turbo > 2 * normal)
    }
}
