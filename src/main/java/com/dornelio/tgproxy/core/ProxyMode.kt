/*
 * Names which listener a proxy start targets: MTProto or SOCKS5.
 */
package com.dornelio.tgproxy.core

enum class ProxyMode {
    MTPROTO,
    SOCKS5
}
