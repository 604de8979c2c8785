package com.dornelio.tgproxy.core

/** How far the battery/thermal QoS engine holds the proxy back; NONE is no throttling. */
enum class QoSThrottleLevel {
    NONE
}
