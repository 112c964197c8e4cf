/*
 * Puts a TLS client layer, built on SSLEngine, between callers and the next NetworkProcessor, so
 * callers read and write plaintext while the next processor carries the encrypted records. The
 * constructor takes the SSLContext stored in the TransactionState or builds one. connect opens the
 * lower connection, creates the engine and its three buffers, and drives the handshake step by
 * step, recording its start and the time spent on network I/O. After that, write wraps plaintext
 * and pushes it down, read unwraps network bytes through receivedAppBuffer into the caller's
 * buffer, and close ends the session. connect must run before read or write, because the engine
 * and buffers are created there.
 */
package com.quavovel.http;

import com.quavovel.common.modules.timer.IPausableTimer;
import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.manager.TransactionState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class SSLProcessor extends NetworkProcessor {

    /* Set up secure sockets - initiate handshake with server */

    private SSLContext sslContext;
    /**
     * Created by connect for the peer host and port in client mode; it stays null until then,
     * which close checks.
     */
    private SSLEngine clientEngine; // client Engine

    /**
     * Encrypted bytes bound for the server, sized to the session's packet buffer size; wrap fills
     * it, then it is flipped for writing and compacted or cleared afterwards.
     */
    private ByteBuffer clientToServerBuffer;
    /**
     * Encrypted bytes read from the server, kept flipped (read mode) between steps so bytes left
     * over from one unwrap are seen by the next.
     */
    private ByteBuffer serverToClientBuffer;

    /**
     * Decrypted plaintext kept in write mode; a position above zero means bytes are waiting that
     * no caller has taken yet. Sized to the application buffer size plus 50 bytes.
     */
    private ByteBuffer receivedAppBuffer;
    /**
     * Zero-length source for wraps that only produce handshake or closing records.
     */
    private static ByteBuffer emptyBuffer = ByteBuffer.allocateDirect(0);

    /**
     * Set by end of stream, a -1 write or close; read and write then return -1, and close's
     * getAndSet lets only the first call do the TLS shutdown.
     */
    private AtomicBoolean shuttingDown = new AtomicBoolean(false);
    
    protected static final Logger logger = Logger.getLogger(SSLProcessor.class.getName());
    private static SecureRandom sslRandomNumberGenerator = new SecureRandom();

    /**
     * Gates most logResult calls; the handshake seen during read is logged regardless.
     */
    private static boolean DEBUG = false;
    
    
    /**
     * Protocols enabled on the engine when the enable-TLS capability is absent.
     */
    private static final String[] DEFAULT_SSL_PROTOCOLS = {"TLSv1.2"};

    /**
     * Protocols enabled on the engine when the enable-TLS capability is present.
     */
    private static final String[] SSL_TLS_PROTOCOLS = {"TLSv1.2", "TLSv1.3"};


    private String clientCert;
    /**
     * An empty array replaces a null password, so the key store and key manager always receive a
     * non-null value.
     */
    private char[] password;
    private HttpConnectionData httpConnectionData;
    /**
     * Supplies capabilities, the shared SSLContext, the pausable timer and the activity counter
     * used while timing handshake I/O.
     */
    private TransactionState state;

    public SSLProcessor(TransactionState state,
                        HttpConnectionData connData,
                        String clientCertStr,
                        String passwordStr,
                        NetworkProcessor next) throws IOException {

        super(next);
        this.clientCert = clientCertStr;
        this.password = passwordStr != null ? passwordStr.toCharArray() : new char[0];
        this.httpConnectionData = connData;
        // The connection is flagged as SSL as soon as the processor is built, before any
        // handshake.
        this.httpConnectionData.flagWasSSL();
        this.state = state;

        // without shared sessions every processor builds its own context,
        // otherwise the context stored in the state is reused

        if (state.hasCapability("http://www.gomez.com/capabilities/no_ssl_shared_sessions")) {
            buildSslContext();
        } else {
            // When a context is already stored, it is reused with whatever client certificate it
            // was built with, even if this processor was given a different one.
            sslContext = state.getSSLContext();
            if (null == sslContext) {
                buildSslContext();
                state.setSSLContext(sslContext);
            }
        }
    }

    /**
     * Rebuilds only when the certificate string changes (null to non-null, or to a different value
     * or null); a new password alone rebuilds nothing. The new context is not stored in the state,
     * and only the next connect's engine uses it.
     */
    public void setClientCert(String clientCertStr, String passwordStr) throws IOException {
        if (clientCert == null && clientCertStr != null ||
            clientCert != null && !clientCert.equals(clientCertStr)) {
            clientCert = clientCertStr;
            password = passwordStr != null ? passwordStr.toCharArray() : new char[0];
            buildSslContext();
        }
    }

    /**
     * Any failure in loading the key store or creating the context is rethrown as an IOException
     * with the cause attached.
     */
    private void buildSslContext() throws IOException {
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
                // With no certificate an empty key store is loaded, so the key manager has no
                // client alias to offer.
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

            // The generic TLS context; which protocol versions may be negotiated is set per engine
            // in connect.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, sslRandomNumberGenerator);

        } catch (Exception ex) {
            throw new IOException("Error initializing SSL Engine", ex);
        }
    }


    // The handshake is driven by hand: the initial wrap is sent to the server,
    // then the engine's handshake status decides whether to run tasks, wrap
    // or unwrap until the handshake is finished.
    private SSLEngineResult doHandshake(NetworkProcessor np, Timing time) throws IOException {

        // sending first response to server
        SSLEngineResult clientResult;

        try {
            // The first wrap with no application data yields the opening handshake record.
            clientResult = clientEngine.wrap(emptyBuffer, clientToServerBuffer);
            if (DEBUG) {
                logResult("initial wrap of handshake data", clientResult);
            }

            // Any status other than OK aborts the handshake with an SSLException naming that
            // status.
            if (clientResult.getStatus() != Status.OK) {
                // if the client tosses this data we are dead with no hope of
                // recovery
                throw new SSLException("Wrap became unhappy doing the handshake.  Sorry. " +
                                       clientResult.getStatus());
            }

            // Flip to read mode so the write sends the record just produced, with a 30 second
            // timeout; compact then keeps any unsent bytes.
            clientToServerBuffer.flip();

            recordWriteTime(np, clientToServerBuffer, 30000, time);
            clientToServerBuffer.compact();

            // On a freshly allocated buffer this leaves limit 0, so the first NEED_UNWRAP step
            // finds nothing remaining and reads from the network.
            serverToClientBuffer.flip();

            clientResult = runHandshakeLoop(np, clientResult, time);
        } finally {
            // Runs even when the handshake throws; start stays -1 if no I/O ever began.
            if (time != null) {
                httpConnectionData.setTimeSSLStart(time.start);
                httpConnectionData.setTimeSSL(time.collectedTime);
            }
        }

        return clientResult;
    }

    /**
     * Adds up only the time spent inside handshake reads and writes, not the gaps between them.
     * Example: a write from 100 to 130 and a read from 135 to 180 give start 100 and collectedTime
     * 30 + 45 = 75.
     */
    private class Timing {
        public long start = -1;
        public long collectedTime = 0;

        public void recordTime(long newStart, long newStop) {
            // Only the first valid start is kept; -1 marks a call that never got a start time.
            if ((start == -1) && (newStart > -1)) {
                start = newStart;
            }

            // A call that threw before stop was taken adds nothing to the total.
            if ((newStart > -1) && (newStop > -1)) {
                collectedTime += (newStop - newStart);
            }
        }
    }

    /**
     * Times one write with the state's pausable timer; the activity counter is raised and lowered
     * in finally, so the two stay paired even when the write throws. The write's return value is
     * not used.
     */
    private void recordWriteTime(NetworkProcessor np,
                                 ByteBuffer buffer,
                                 int timeout,
                                 Timing timing) throws IOException {
        long start = -1, stop = -1;
        IPausableTimer timer = state.getPausableTimer();

        try {
            if (timing != null) {
                state.incrementActivityCounter();
            }

            start = timer.currentTimeMillis();
            np.write(buffer, timeout);
            stop = timer.currentTimeMillis();

        } finally {
            if (timing != null) {
                state.decrementActivityCounter();
                timing.recordTime(start, stop);
            }
        }
    }

    /**
     * Same as recordWriteTime for a read, returning the byte count or -1 from the next processor.
     */
    private int recordReadTime(NetworkProcessor np,
                                ByteBuffer buffer,
                                int timeout,
                                Timing timing) throws IOException {
        long start = -1, stop = -1;
        int rv;
        IPausableTimer timer = state.getPausableTimer();

        try {
            if (timing != null) {
                state.incrementActivityCounter();
            }

            start = timer.currentTimeMillis();
            rv = np.read(buffer, timeout);
            stop = timer.currentTimeMillis();
            return rv;
        } finally {
            if (timing != null) {
                state.decrementActivityCounter();
                timing.recordTime(start, stop);
            }
        }
    }

    /**
     * Untimed variant, used when the handshake resumes during read.
     */
    private SSLEngineResult runHandshakeLoop(NetworkProcessor np,
                                             SSLEngineResult clientResult) throws IOException {
        return runHandshakeLoop(np, clientResult, null);
    }

    /**
     * Steps through the handshake as long as each result is OK; after each step the engine's
     * current status picks the next one. A non-OK status other than underflow ends the loop and is
     * returned without an exception.
     */
    private SSLEngineResult runHandshakeLoop(NetworkProcessor np,
                                             SSLEngineResult clientResult,
                                             Timing time) throws IOException {

        HandshakeStatus nextState = clientResult.getHandshakeStatus();

        while (clientResult.getStatus() == Status.OK) {
            switch (nextState) {
            case NEED_TASK:
                Runnable runnable;

                // Delegated tasks run one after another on the calling thread until the engine has
                // none left.
                while ((runnable = clientEngine.getDelegatedTask()) != null) {
                    // just execute this in the client thread
                    runnable.run();
                }
                break;

            case NEED_WRAP:
                // Each wrap starts with an empty outbound buffer, and the record it produces is
                // written with a 30 second timeout.
                clientToServerBuffer.clear();
                clientResult = clientEngine.wrap(emptyBuffer, clientToServerBuffer);
                if (DEBUG) {
                    logResult("wrapping handshake data", clientResult);
                }

                clientToServerBuffer.flip();
                recordWriteTime(np, clientToServerBuffer, 30000, time);
                clientToServerBuffer.compact();

                break;

            case NEED_UNWRAP:
                boolean forceRead = false;
                // Reads when nothing is left (clear, then read), or after an underflow (compact to
                // keep the partial record, then read more). Example: only a record's 5-byte header
                // has arrived, unwrap underflows, compact keeps those 5 bytes and the next read
                // appends the rest.
                do {
                    if ((!serverToClientBuffer.hasRemaining()) || (forceRead)) {
                        if (!forceRead) {
                            serverToClientBuffer.clear();
                        } else {
                            serverToClientBuffer.compact();
                        }

                        forceRead = false;
                        int rv = recordReadTime(np, serverToClientBuffer, 30000, time);
                        // End of stream in mid-handshake becomes a SocketException.
                        if (rv == -1) {
                            throw new SocketException("Server closed connection during handshake");
                        }
                        serverToClientBuffer.flip();
                    }

                    clientResult = clientEngine.unwrap(serverToClientBuffer, receivedAppBuffer);
                    if (DEBUG) {
                        logResult("unwrapping handshake data", clientResult);
                    }
                    forceRead = (clientResult.getStatus() == Status.BUFFER_UNDERFLOW);
                } while (clientResult.getStatus() == Status.BUFFER_UNDERFLOW);
                break;

            // FINISHED and NOT_HANDSHAKING both end the handshake and return the last result.
            case FINISHED:
                return clientResult;
            case NOT_HANDSHAKING:
                return clientResult;
            default:
                break;
            }
            nextState = clientEngine.getHandshakeStatus();
        }

        return clientResult;
    }

    // establish secure channel
    public synchronized void connect(InetAddress connectTo,
                                     int port,
                                     long timeout,
                                     ByteBuffer data) throws IOException {

        // connect first then start SSL handshake
        next.connect(connectTo, port, timeout, data);
        // Nagle is off while the handshake's small records go out and is turned back on at the end
        // of connect.
        next.setTcpNoDelay(true);

        // The peer host and port given here let a shared context offer session resumption for that
        // peer.
        clientEngine = sslContext.createSSLEngine(connectTo.getHostName(), port);
        clientEngine.setUseClientMode(true);

        // TLSv1 is only enabled together with SSLv3 when the capability is set
        if (state.hasCapability("http://www.gomez.com/capabilities/enable_tls")) {
            // With the capability the engine may negotiate TLSv1.2 or TLSv1.3, otherwise only
            // TLSv1.2.
            clientEngine.setEnabledProtocols(SSL_TLS_PROTOCOLS);
        } else {
            clientEngine.setEnabledProtocols(DEFAULT_SSL_PROTOCOLS);
        }

        // Buffers are sized from the first engine's session and reused by later connects on the
        // same processor.
        if (receivedAppBuffer == null) {
            SSLSession session = clientEngine.getSession();

            int appBufferMax = session.getApplicationBufferSize();
            int netBufferMax = session.getPacketBufferSize();

            receivedAppBuffer = ByteBuffer.allocate(appBufferMax + 50);
            clientToServerBuffer = ByteBuffer.allocateDirect(netBufferMax);
            serverToClientBuffer = ByteBuffer.allocateDirect(netBufferMax);

        }

        // A fresh Timing per connect, so the SSL time stored on the connection covers only this
        // handshake.
        doHandshake(next, new Timing());
        next.setTcpNoDelay(false);

    }

    /**
     * Returns the result of the last lower write, not the number of plaintext bytes consumed, and
     * -1 before the processor is linked or once shutting down.
     */
    public synchronized int write(ByteBuffer data, int timeout) throws IOException {
        if (next == null) {
            return -1;
        }

        if (shuttingDown.get()) {
            return -1;
        }

        int rv = 0;

        // clean out the existing older data
        clientToServerBuffer.clear();
        // clear then flip leaves position and limit at 0, so the loop sees nothing pending and
        // wraps first.
        clientToServerBuffer.flip(); /* start out in a limited state */

        SSLEngineResult encryptResult;

        // Runs until all plaintext is wrapped and every encrypted byte has been handed to the next
        // processor, refilling the buffer only once it is fully written.
        while ((data.remaining() > 0) || (clientToServerBuffer.remaining() > 0)) {
            if (clientToServerBuffer.remaining() == 0) {
                clientToServerBuffer.clear();

                //
                // loop on data encrypting it into the client->server buffer
                //
                encryptResult = clientEngine.wrap(data, clientToServerBuffer);

                if (DEBUG) {
                    logResult("wrapping write data", encryptResult);
                }

                clientToServerBuffer.flip();
            }

            //
            // then write out the output to the socket
            //
            rv = next.write(clientToServerBuffer, timeout);
            // A -1 write marks the processor as shutting down and stops the loop.
            if (rv == -1) {
                shuttingDown.set(true);
                break;
            }
        }

        return rv;
    }

    /**
     * Returns data.position(), so bytes already in data before the call are counted; 0 means
     * nothing decoded yet and -1 means end of stream or close.
     */
    public synchronized int read(ByteBuffer data, int timeout) throws IOException {
        // Plaintext left over from an earlier unwrap is served first, without touching the
        // network.
        if (receivedAppBuffer != null && receivedAppBuffer.position() > 0) {
            drainAppBuffer(data);
            return data.position();
        }

        if (shuttingDown.get()) {
            return -1;
        }

        if (next == null) {
            return -1;
        }

        SSLEngineResult decryptResult = null;

        while (true) {

            //
            // need to read more data from the network to satisfy this request
            //
            if ((!serverToClientBuffer.hasRemaining()) ||
                ((decryptResult != null) &&
                 (decryptResult.getStatus() == Status.BUFFER_UNDERFLOW))) {

                // compact keeps any unread partial record and returns the buffer to write mode for
                // the read.
                serverToClientBuffer.compact();

                int rv = next.read(serverToClientBuffer, timeout);
                // End of stream: the buffer is flipped back to read mode and the loop ends with
                // whatever data already holds.
                if (rv == -1) // avoid consuming the -1 end of stream
                {
                    shuttingDown.set(true);
                    serverToClientBuffer.flip();
                    break;
                }
                serverToClientBuffer.flip();
            }

            // decrypt the received network data into the application buffer
            receivedAppBuffer.clear();
            // Each pass clears the plaintext buffer before unwrapping into it.
            decryptResult = clientEngine.unwrap(serverToClientBuffer, receivedAppBuffer);

            if (decryptResult.getStatus() == Status.OK) {
                // OK while the engine still wants handshake steps: the handshake runs untimed,
                // then the loop unwraps again.
                if ((decryptResult.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING) &&
                    (decryptResult.getHandshakeStatus() != HandshakeStatus.FINISHED)) {
                    logResult("more handshaking while reading ", decryptResult);
                    runHandshakeLoop(next, decryptResult);
                } else {
                    if (DEBUG) {
                        logResult("unwrapping read data", decryptResult);
                    }

                    // ready to read
                    drainAppBuffer(data);
                    break;
                }
            } else if (decryptResult.getStatus() == Status.CLOSED) {
                // A CLOSED result closes this processor and the next one and reports end of
                // stream; any other status, such as underflow, loops to read more bytes.
                close(null);
                return -1;
            }
        }

        // want to return 0 here when no data is read
        return ((data.position() == 0) ? ((shuttingDown.get()) ? -1 : 0) : data.position());
    }

    /**
     * Copies only as much as data can hold and keeps the rest. Example: 1000 decoded bytes and 300
     * free in data puts 300, and compact moves the other 700 to the front, leaving position 700
     * for the next read.
     */
    private void drainAppBuffer(ByteBuffer data) {
        receivedAppBuffer.flip();
        int savedLimit = receivedAppBuffer.limit();
        receivedAppBuffer.limit(receivedAppBuffer.position() +
                                Math.min(data.remaining(), receivedAppBuffer.remaining()));
        data.put(receivedAppBuffer);
        receivedAppBuffer.limit(savedLimit);
        receivedAppBuffer.compact();
    }

    public void close(ByteBuffer data) throws IOException {
        // Later calls only close the next processor; the TLS shutdown runs on the first call
        // alone.
        if (shuttingDown.getAndSet(true)) {
            next.close(data);
            return;
        }

        SSLEngineResult clientResult;

        if (null != clientEngine) {
            try {
                clientEngine.closeOutbound();
                clientToServerBuffer.clear();
                // The loop stops on a CLOSED result, on any other non-OK result, or once the
                // engine reports inbound done; only output from an OK wrap reaches the write loop.
                while (!clientEngine.isInboundDone()) {
                    clientResult = clientEngine.wrap(emptyBuffer, clientToServerBuffer);

                    if (clientResult.getStatus() == Status.CLOSED) {
                        break; // not a real error
                    }

                    if (clientResult.getStatus() != Status.OK) {
                        logger.error("Error while shutting down secure transport session - just closing");
                        break;
                    }

                    while (clientToServerBuffer.hasRemaining()) {
                        int rv = next.write(clientToServerBuffer, 30000);
                        if (rv == -1) {
                            break;
                        }
                        clientToServerBuffer.compact();
                    }
                }
            } catch (IOException ex) {
                // I/O errors during the TLS shutdown are logged and dropped, so the next processor
                // is still closed.
                logger.debug("Exception while closing down SSL channel", ex);
            }
        }

        next.close(data);

    }

    /**
     * Always logs at debug level; most callers check DEBUG before calling.
     */
    public void logResult(String message, SSLEngineResult result) {
        logger.debug(message + " - " + "Status: " + result.getStatus() + "/" +
                     "HandshakeStatus: " + result.getHandshakeStatus());
    }

}
