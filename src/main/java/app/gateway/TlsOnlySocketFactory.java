/*
 * Wraps another SSLSocketFactory so every socket it hands out allows only TLSv1.2. Each of the
 * five createSocket overloads delegates to the wrapped factory and passes the result through
 * applyEnabledProtocols, while the cipher suite queries return the wrapped factory's answers
 * unchanged. SecureHttpClient.applyTls installs it on older API levels.
 */
package app.gateway;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsOnlySocketFactory extends SSLSocketFactory {
    /**
     * Shared by all instances and passed to every SSL socket; a socket that does not support
     * TLSv1.2 throws IllegalArgumentException from setEnabledProtocols.
     */
    public static final String[] enabledProtocols = new String[] { "TLSv1.2" };
    public final SSLSocketFactory delegate;

    public TlsOnlySocketFactory(SSLSocketFactory delegate)
    {
        this.delegate = delegate;
    }

    public final Socket applyEnabledProtocols(Socket socket)
    {
        // Sockets that are not SSLSocket are returned unchanged.
        if ((socket instanceof SSLSocket)) {
            ((SSLSocket)socket).setEnabledProtocols(enabledProtocols);
        }
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException
    {
        Socket socket = this.delegate.createSocket(host, port);
        return applyEnabledProtocols(socket);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException
    {
        Socket socket = this.delegate.createSocket(host, port, localHost, localPort);
        return applyEnabledProtocols(socket);
    }

    @Override
    public Socket createSocket(InetAddress host, int port)
            throws IOException
    {
        Socket socket = this.delegate.createSocket(host, port);
        return applyEnabledProtocols(socket);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException
    {
        Socket socket = this.delegate.createSocket(address, port, localAddress, localPort);
        return applyEnabledProtocols(socket);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException
    {
        // Layers TLS over the existing socket s; autoClose decides whether closing the new socket
        // also closes s.
        Socket socket = this.delegate.createSocket(s, host, port, autoClose);
        return applyEnabledProtocols(socket);
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return this.delegate.getSupportedCipherSuites();
    }
}
