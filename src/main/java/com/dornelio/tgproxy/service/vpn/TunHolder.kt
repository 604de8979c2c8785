/*
 * Owns the TUN descriptor: exposes its raw fd number and closes it, swallowing close errors.
 */
package com.dornelio.tgproxy.service.vpn

import android.os.ParcelFileDescriptor

/** Владелец дескриптора TUN-интерфейса. */
class TunHolder(private val pfd: ParcelFileDescriptor) {
    val fd: Int get() = pfd.fd

    fun closeSafely() {
        try {
            pfd.close()
        } catch (_: Exception) {
        }
    }
}
