/*
 * Holds the result of one port conflict check: which ports are taken, which apps might own them,
 * and what the check was able to read.
 */
package com.dornelio.tgproxy.core

data class PortConflictReport(
    val trigger: ConflictTrigger,
    val occupiedPorts: List<OccupiedPortInfo>,
    val candidateApps: List<ConflictingAppInfo>,
    val procNetReadable: Boolean,
    val hasActiveSystemVpn: Boolean,
    val failedMode: ProxyMode? = null,
    val failedPort: Int? = null,
    val nativeErrorDetail: String = "",
    val checkedAtMs: Long = System.currentTimeMillis()
) {
    val hasConflict: Boolean get() = occupiedPorts.isNotEmpty()
    /**
     * True when either list names an owner exactly, whether through an occupied port's own app or
     * through a UID-exact candidate.
     */
    val hasExactOwner: Boolean get() = occupiedPorts.any { it.exactOwnerApp != null } ||
        candidateApps.any { it.confidence == AppAttributionConfidence.EXACT_UID }
}
