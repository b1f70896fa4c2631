/*
 * Wraps another SSLSocketFactory and limits every SSL socket it creates to TLS 1.2 alone. Each
 * createSocket overload delegates to the wrapped factory and passes the result through
 * enableTls12. Cipher-suite queries are answered by the delegate unchanged. HttpRequestTask
 * installs it on connections for Android versions before 5.1.
 */
package com.alnolix.mpos.sdk.utils.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This has extended the SSL factory class to force TLS 1.2 connections.
 */
public class Tls12SocketFactory extends SSLSocketFactory
{
    /**
     * A single-entry list, so a server that cannot negotiate TLS 1.2 fails the handshake rather
     * than falling back to an older protocol.
     */
    public final static String[] tls12Protocols = { "TLSv1.2" };
    
    /**
     * The factory that actually creates sockets; this class only adjusts what it returns.
     */
    public final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory base) {
        this.delegate = base;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket s; with autoClose set, closing the returned
        // socket also closes s.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    public final Socket enableTls12(Socket socket) {
        // Sockets that are not SSLSockets are returned as they are. setEnabledProtocols replaces
        // the whole enabled list rather than adding to it.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(tls12Protocols);
        }
        return socket;
    }

}
