/*
 * Immutable record of one failed proxy start: kind, mode, endpoint, native code, detail, capture
 * time.
 */
package com.dornelio.tgproxy.core

data class ProxyStartFailure(
    val kind: StartFailureKind,
    val mode: ProxyMode,
    val host: String,
    val port: Int,
    val nativeCode: Int,
    val detail: String,
    val timestampMs: Long = System.currentTimeMillis()
)
