/*
 * Says where a saved WARP profile came from: the configurator, an import, or a built-in server.
 */
package com.dornelio.tgproxy.service

enum class WarpProfileOrigin {
    CONFIGURATOR,
    IMPORTED,
    BUILTIN
}
