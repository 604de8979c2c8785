/*
 * Declares the functions of the native library "mirrlyengine" so JNA can call them by their
 * exported names, passing each Int as a C int. Outputs come back as return values, as by-reference
 * wrappers that the native code fills, or in caller-owned arrays. The companion's INSTANCE loads
 * the library on first use, and it is null if loading fails, so every caller must check it for
 * null before making a call.
 */
package com.dornelio.tgproxy.ui.snake

import com.dornelio.tgproxy.core.AppLogger
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.ptr.FloatByReference
import com.sun.jna.ptr.IntByReference

/**
 * JNA interface binding to Snake C++ functions.
 */
interface SnakeNativeLibrary : Library {
    fun SnakeInit(width: Int, height: Int): Int

    // 1. Core Game Controls
    fun SnakeReset(): Int
    fun SnakeSetWallsKill(enabled: Int): Int
    fun SnakeStep(manualDir: Int, isAi: Int): Int
    /**
     * After the call returns, the caller reads each wrapper's value field. The dead flag comes
     * back as an int, not a boolean.
     */
    fun SnakeGetState(
        outHeadX: IntByReference,
        outHeadY: IntByReference,
        outFoodX: IntByReference,
        outFoodY: IntByReference,
        outScore: IntByReference,
        outGen: IntByReference,
        outFitness: FloatByReference,
        outIsDead: IntByReference
    ): Int
    /**
     * For a primitive array argument, JNA copies the array into native memory before the call and
     * copies it back afterwards, so the caller's array holds what the native side wrote.
     */
    fun SnakeGetBody(outCoords: IntArray, maxPairs: Int): Int
    fun SnakeGetWallsKill(): Int

    // 2. Training & Genetic Intelligence
    fun SnakeTrainGeneration(): Int
    fun SnakeTrainBatch(count: Int): Int
    fun SnakeResetAi(mode: Int): Int
    fun SnakeSetPopulationSize(size: Int): Int
    fun SnakeSetMutationRate(rate: Float): Int

    // 3. Save & Models
    fun SnakeExportGenome(outBuffer: FloatArray, maxLen: Int): Int
    fun SnakeImportGenome(inBuffer: FloatArray, len: Int): Int
    fun SnakeGetAiPrediction(): Int

    companion object {
        /**
         * By default, lazy is synchronized, so the load runs at most once. A failed load is cached
         * as null and is not retried for the rest of the process.
         */
        val INSTANCE: SnakeNativeLibrary? by lazy {
            try {
                Native.load("mirrlyengine", SnakeNativeLibrary::class.java)
            } catch (t: Throwable) {
                AppLogger.w("SnakeNativeBridge", "Could not load libmirrlyengine for Snake: ${t.message}")
                null
            }
        }
    }
}
