/*
 * Immutable record of one conflicting app; ports default to empty, category to PROXY, uid to null.
 */
package com.dornelio.tgproxy.core

data class ConflictingAppInfo(
    val packageName: String,
    val appName: String,
    val confidence: AppAttributionConfidence,
    val matchedPorts: List<Int> = emptyList(),
    val category: KnownAppCategory = KnownAppCategory.PROXY,
    val isLaunchable: Boolean = true,
    val uid: Int? = null,
)
