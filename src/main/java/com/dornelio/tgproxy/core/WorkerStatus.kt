package com.dornelio.tgproxy.core

/**
 * Result of a worker ping: ONLINE answers, RATE_LIMITED_429 answers with HTTP 429 (reachable but
 * throttled), OFFLINE does not answer or answers with a server error.
 */
enum class WorkerStatus {
    ONLINE,
    RATE_LIMITED_429,
    OFFLINE,
}
