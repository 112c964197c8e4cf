/*
 * Adds TLS to an already connected plain Socket, using an SSLContext chosen by the same rules as
 * SSLProcessor: the one stored in the TransactionState unless the no-shared-sessions capability is
 * present, or one built from an optional base64 PKCS12 client certificate. The constructor flags
 * the connection as SSL and gets the context. addSSLToSocket then layers an SSLSocket over the
 * socket, and setClientCert rebuilds the context for this helper only.
 */
package com.quavovel.http;

import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.manager.TransactionState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

class SSLSocketHelper {

    private static final Logger logger = Logger.getLogger(SSLSocketHelper.class.getName());

    private String host;
    private int port;
    private String clientCert;
    private String passwordStr;
    private SSLContext sslContext;

    private static SecureRandom sslRandomGenerator = new SecureRandom();

    public SSLSocketHelper(TransactionState state,
                           HttpConnectionData connData,
                           String host,
                           int port,
                           String clientCertStr,
                           String passwordStr) throws IOException {
        this.host = host;
        this.port = port;
        this.clientCert = clientCertStr;
        this.passwordStr = passwordStr;
        connData.flagWasSSL();
        // When the state already holds a context it is returned as is, so the client certificate
        // passed here only matters when a context has to be built.
        sslContext = getSSLContext(state, clientCert, passwordStr);
    }

    public Socket addSSLToSocket(Socket sock) throws IOException {
        // Host and port name the peer for the TLS session; the final true makes closing the
        // SSLSocket close sock too.
        SSLSocket sslsock = (SSLSocket)sslContext.getSocketFactory().
                createSocket(sock, host, port, true);
        return sslsock;
    }

    /**
     * Static so the same context choice can be made without a helper; the first caller for a state
     * without the capability builds and stores the context for later callers.
     */
    public static SSLContext getSSLContext(TransactionState state,
                                       String clientCert,
                                       String passwordStr) throws IOException {

        SSLContext sslContext;
        if (state.hasCapability("http://www.gomez.com/capabilities/no_ssl_shared_sessions")) {
            // without shared sessions a new context is built every time
            sslContext = buildSslContext(clientCert, passwordStr);
        } else {
            sslContext = state.getSSLContext();
            if (null == sslContext) {
                sslContext = buildSslContext(clientCert, passwordStr);
                state.setSSLContext(sslContext);
            }
        }
        return sslContext;
    }

    /**
     * Rebuilds only when the certificate string changes; the new context is kept by this helper
     * and not written back to the state.
     */
    public void setClientCert(String clientCertStr, String passwordStr) throws IOException {
        if (clientCert == null && clientCertStr != null ||
            clientCert != null && !clientCert.equals(clientCertStr)) {
            this.clientCert = clientCertStr;
            this.passwordStr = passwordStr;
            sslContext = buildSslContext(this.clientCert, this.passwordStr);
        }
    }

    private static SSLContext buildSslContext(String clientCert, String passwordStr) throws IOException {
        // A null password becomes an empty array before the key store load.
        char[] password = passwordStr != null ? passwordStr.toCharArray() : new char[0];
        try {

            // Load the cert from the String
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            if (clientCert != null) {
                // The certificate string is base64 text of a PKCS12 store, turned into bytes via
                // ISO-8859-1 before decoding.
                byte[] certBytes = Base64.decodeBase64(clientCert.getBytes("ISO-8859-1"));
                ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
                keyStore.load(bais, password);
            } else {
                // With no certificate an empty key store is loaded, so no client alias can be
                // offered.
                keyStore.load(null, password);
            }

            KeyManager[] keyManagers = new KeyManager[1];
            keyManagers[0] = new SingleKeyManager(keyStore, password);

            // the trust manager performs no checks, so all server certs are accepted

            TrustManager[] trustManagers = new TrustManager[1];
            trustManagers[0] = new X509TrustManager() {

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, sslRandomGenerator);

            sslContext.getSupportedSSLParameters().setProtocols(new String[] {"SSLv3", "SSLv2", "SSLv2Hello"});

            return sslContext;
        } catch (Exception ex) {
            // Every failure in building the context is rethrown as an IOException carrying the
            // cause.
            throw new IOException("Error initializing SSL Engine", ex);
        }
    }
}
