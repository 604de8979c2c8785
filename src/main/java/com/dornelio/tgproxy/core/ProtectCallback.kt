package com.dornelio.tgproxy.core

import com.sun.jna.Callback

/**
 * JNA callback interface for socket protection.
 */
interface ProtectCallback : Callback {
    /**
     * Called with the file descriptor of a socket that needs to be protected.
     */
    fun invoke(fd: Int): Int
}
