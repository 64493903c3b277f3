/*
 * Wraps the socket factory of a TLS SSLContext that is built on the platform's default X509 trust
 * manager. Every socket the factory creates passes through enableTls before it is returned, while
 * the cipher suite lists come straight from the delegate. The trust manager is kept so that an
 * OkHttp client can be given this factory together with its matching manager, which
 * OkHttpClient.Builder.sslSocketFactory requires as a pair.
 */
package it.gp.radiosound;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An SSLSocketFactory that also enables TLS 1.1 and 1.2 on its sockets, which API level 19 and
 * lower support but leave disabled. It trusts what the system trusts.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Only these two are added; any older protocols already enabled on a socket stay enabled.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory delegate;
    private final X509TrustManager trustManager;

    /**
     * Throws KeyStoreException when no X509 trust manager is available, and the other checked
     * exceptions when TLS or the default trust algorithm is missing.
     */
    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store means the system's default trusted certificates.
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager x509TrustManager = null;
        // The first X509TrustManager found is used, and any others are ignored.
        for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) manager;
                break;
            }
        }
        if (x509TrustManager == null) {
            throw new KeyStoreException("No X509TrustManager among the default trust managers");
        }
        trustManager = x509TrustManager;

        // "TLS" lets the provider pick its protocol set; enableTls still adjusts each socket
        // afterwards.
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null SecureRandom selects the
        // default source.
        context.init(null, new TrustManager[]{trustManager}, null);
        delegate = context.getSocketFactory();
    }

    /**
     * The trust manager the sockets use, as OkHttpClient.Builder.sslSocketFactory wants it.
     */
    public X509TrustManager getTrustManager() {
        return trustManager;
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
    public Socket createSocket() throws IOException {
        // An unconnected socket from this overload is still an SSLSocket, so its protocols are set
        // before it connects.
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This layered form wraps an already connected plain socket, such as a proxy tunnel. With
        // autoClose set, closing the TLS socket also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds TLS 1.1 and 1.2 to the protocols already enabled, each only if the socket supports it.
     */
    private Socket enableTls(Socket socket) {
        // Sockets that are not SSLSocket are returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Example: a socket that supports TLSv1, TLSv1.1 and TLSv1.2 but has only TLSv1
            // enabled ends with [TLSv1, TLSv1.1, TLSv1.2]. An unsupported protocol is skipped,
            // because setEnabledProtocols throws IllegalArgumentException for it.
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list that cannot
            // grow.
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : TLS_PROTOCOLS) {
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // Must run before the handshake, which starts on the first I/O or on startHandshake.
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
