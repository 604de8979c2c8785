/*
 * The four stages a VPN connection passes through, as the UI shows them.
 */
package com.dornelio.tgproxy.ui.theme

enum class VpnUiState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
}
