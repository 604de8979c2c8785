/*
 * Immutable failover snapshot; its defaults describe an inactive failover with no recorded event.
 */
package com.dornelio.tgproxy.service

data class FailoverState(
    val isFailoverActive: Boolean = false,
    val originalPrimaryWorkerId: String? = null,
    val activeWorkerId: String = "",
    val lastEvent: FailoverEvent? = null,
)
