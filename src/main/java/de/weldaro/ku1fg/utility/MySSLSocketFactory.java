/*
 * Wraps another SSLSocketFactory and forwards every call to it. Each socket the wrapped factory
 * creates passes through enableTLS before it is returned. As a result, any SSLSocket from this
 * factory has TLSv1.2 as its only enabled protocol. The two cipher-suite queries are forwarded
 * without change.
 */
package de.weldaro.ku1fg.utility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands out the sockets of the factory it wraps, with TLSv1.2 enabled on each.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory factory;

    public MySSLSocketFactory(SSLSocketFactory factory) {
        this.factory = factory;
    }

    private Socket enableTLS(Socket socket) {
        // Only SSLSocket instances have their enabled protocols replaced by the single entry
        // TLSv1.2; any other socket is returned exactly as the wrapped factory made it.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLS(factory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s. autoClose is passed on and decides
        // whether closing the TLS socket also closes s.
        return enableTLS(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(factory.createSocket(address, port, localAddress, localPort));
    }
}
