/*
 * Builds sockets through the platform's default factory, turns off Nagle's algorithm on each, and
 * returns a TlsFragmentingSocket wrapping it. All five createSocket overloads follow the same
 * create, configure, wrap order, so a caller that takes a SocketFactory gets a wrapped socket
 * whichever overload it uses.
 */
package com.dornelio.tgproxy.core

import java.net.InetAddress
import java.net.Socket

import javax.net.SocketFactory

/** Creates sockets with Nagle disabled, wrapped so that TLS records are written in fragments. */
class TlsFragmentingSocketFactory : SocketFactory() {
    /**
     * Taken once at construction; every overload hands the actual creation and connection to it.
     */
    private val defaultFactory: SocketFactory = getDefault()

    override fun createSocket(): Socket {
        return defaultFactory.createSocket().apply { tcpNoDelay = true }.toFragmenting()
    }

    override fun createSocket(host: String?, port: Int): Socket {
        return defaultFactory.createSocket(host, port).apply { tcpNoDelay = true }.toFragmenting()
    }

    override fun createSocket(
        host: String?,
        port: Int,
        localHost: InetAddress?,
        localPort: Int
    ): Socket {
        return defaultFactory.createSocket(host, port, localHost, localPort)
            .apply { tcpNoDelay = true }
            .toFragmenting()
    }

    override fun createSocket(host: InetAddress?, port: Int): Socket {
        return defaultFactory.createSocket(host, port).apply { tcpNoDelay = true }.toFragmenting()
    }

    override fun createSocket(
        address: InetAddress?,
        port: Int,
        localAddress: InetAddress?,
        localPort: Int
    ): Socket {
        return defaultFactory.createSocket(address, port, localAddress, localPort)
            .apply { tcpNoDelay = true }
            .toFragmenting()
    }

    /**
     * Wrapping comes last, so the wrapper receives a socket whose tcpNoDelay is already set.
     */
    private fun Socket.toFragmenting(): Socket {
        return TlsFragmentingSocket(this)
    }
}
