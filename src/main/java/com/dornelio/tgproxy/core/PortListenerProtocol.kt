/*
 * Names the kind of listener found on a probed port.
 */
package com.dornelio.tgproxy.core

enum class PortListenerProtocol {
    UNKNOWN, SOCKS5, HTTP_PROXY, TCP_ACTIVE
}
