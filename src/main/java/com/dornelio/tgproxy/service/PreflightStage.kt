package com.dornelio.tgproxy.service

/**
 * Stages of the preflight proxy readiness pipeline.
 */
enum class PreflightStage {
    /**
     * Stage before any phase has run. Declaration order follows the numbered phases.
     */
    IDLE,

    PHASE_1_START_SERVER,

    PHASE_2_WARMUP_STREAMS,

    PHASE_3_SOCKS5_READY,

    COMPLETED,

    FAILED
}
