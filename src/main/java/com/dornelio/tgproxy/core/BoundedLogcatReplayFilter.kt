package com.dornelio.tgproxy.core

/** Rejects lines already seen among the most recent [capacity] distinct lines; the oldest ones are evicted first. */
class BoundedLogcatReplayFilter(private val capacity: Int) {
    init {
        require(capacity > 0) { "capacity must be positive" }
    }

    private val seenLines = LinkedHashSet<String>(capacity)

    @Synchronized
    fun shouldAccept(line: String): Boolean {
        // A duplicate returns false without moving to the end, so eviction follows first arrival,
        // not latest sighting.
        if (!seenLines.add(line)) return false
        while (seenLines.size > capacity) {
            val iterator = seenLines.iterator()
            // LinkedHashSet iterates in insertion order, so this removes the oldest line.
            iterator.next()
            iterator.remove()
        }
        return true
    }
}
