/*
 * Gathers streamed text and thought fragments in two buffers and passes both to onFlush together;
 * appends flush only after intervalMs since the last flush, while flush() forces one.
 */
package com.dornelio.tgproxy.ui

internal class StreamChunkBatcher(
    private val intervalMs: Long = 45L,
    private val onFlush: (String, String) -> Unit,
) {
    private val textBuf = StringBuilder()
    private val thoughtBuf = StringBuilder()
    private var lastFlushTime = System.currentTimeMillis()

    @Synchronized
    fun append(text: String, thought: String) {
        if (text.isNotEmpty()) textBuf.append(text)
        if (thought.isNotEmpty()) thoughtBuf.append(thought)
        val now = System.currentTimeMillis()
        // The clock is checked only on append, so leftovers wait for a later call or flush().
        if (now - lastFlushTime >= intervalMs) {
            flushInternal(now)
        }
    }

    @Synchronized
    fun flush() {
        flushInternal(System.currentTimeMillis())
    }

    private fun flushInternal(now: Long) {
        if (textBuf.isEmpty() && thoughtBuf.isEmpty()) return
        val t = textBuf.toString()
        val th = thoughtBuf.toString()
        textBuf.clear()
        thoughtBuf.clear()
        lastFlushTime = now
        onFlush(t, th)
    }
}
