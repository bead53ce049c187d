/*
 * Wraps another SSLSocketFactory so that each socket it returns carries a fixed SNI host name and
 * has already finished its TLS handshake. Every createSocket overload forwards to the delegate,
 * casts the result to SSLSocket and passes it through configureAndStartHandshake before returning
 * it. Cipher-suite queries go straight to the delegate.
 */
package com.example.engine

import android.os.Build
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class HandshakeCompletingSniSocketFactory(
    private val delegate: SSLSocketFactory,
    private val sniHostName: String,
) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    // The layered socket is always created for the SNI host, whatever host was requested.
    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        // This is the only overload that replaces the host; the others pass the requested host
        // through and get the SNI name from configureAndStartHandshake alone.
        return (delegate.createSocket(s, sniHostName, port, autoClose) as SSLSocket).also(::configureAndStartHandshake)
    }

    override fun createSocket(host: String?, port: Int): Socket {
        return (delegate.createSocket(host, port) as SSLSocket).also(::configureAndStartHandshake)
    }

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return (delegate.createSocket(host, port, localHost, localPort) as SSLSocket).also(::configureAndStartHandshake)
    }

    override fun createSocket(host: InetAddress?, port: Int): Socket {
        return (delegate.createSocket(host, port) as SSLSocket).also(::configureAndStartHandshake)
    }

    override fun createSocket(
        address: InetAddress?,
        port: Int,
        localAddress: InetAddress?,
        localPort: Int,
    ): Socket {
        return (delegate.createSocket(address, port, localAddress, localPort) as SSLSocket)
            .also(::configureAndStartHandshake)
    }

    /**
     * runCatching swallows errors from both SNI steps, so only startHandshake can throw to the
     * caller.
     */
    private fun configureAndStartHandshake(sslSocket: SSLSocket) {
        // SNIHostName and SSLParameters.serverNames are only available from API 24 (N), so older
        // devices depend on the reflective call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            runCatching {
                // Reading, changing and assigning the parameters back keeps the socket's other
                // settings and replaces only the server names.
                val sslParameters = sslSocket.sslParameters
                sslParameters.serverNames = listOf(SNIHostName(sniHostName))
                sslSocket.sslParameters = sslParameters
            }
        }

        // Also pass the SNI host through the socket's setHostname method where the implementation has one.
        runCatching {
            val setHostnameMethod = sslSocket.javaClass.getMethod("setHostname", String::class.java)
            setHostnameMethod.invoke(sslSocket, sniHostName)
        }

        // Because this call blocks, createSocket returns only after the handshake completes, and
        // any TLS failure is thrown from createSocket.
        sslSocket.startHandshake()
    }
}
