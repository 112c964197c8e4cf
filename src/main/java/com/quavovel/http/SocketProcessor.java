/*
 * Wraps a blocking java.net.Socket as a NetworkProcessor. connect opens a TCP connection with a
 * timeout, and adds TLS through SSLSocketHelper if addSSL was called first; addSSL on a socket
 * that is already open does the handshake at once. readFirstByte, read and write then move bytes
 * with a socket timeout set on each call. Timing marks for connection start, connect and SSL
 * start/end go into the shared HttpConnectionData, read from the transaction's pausable timer.
 * Failures, timeouts and end-of-stream all close the socket through close, and the shuttingDown
 * flag then makes later reads and writes return false or -1.
 */
package com.quavovel.http;

import com.quavovel.common.modules.timer.IPausableTimer;
import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.manager.TransactionState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class SocketProcessor extends NetworkProcessor {

  private final static Logger logger = Logger.getLogger(SocketProcessor.class.getName());

  protected Socket                   socket;
  protected TransactionState         state;
  protected HttpConnectionData httpConnectionData;
  /**
   * Set once by the first close and never cleared, so a closed instance stays unusable.
   */
  protected AtomicBoolean            shuttingDown;
  /**
   * Set by the first connect call, so connect does its work at most once per instance.
   */
  protected AtomicBoolean            connectStarted;
  protected SSLSocketHelper          sslHelper;

  /**
   * Byte taken by readFirstByte and not yet handed to a caller; -1 means none is pending, the same
   * value InputStream uses for end-of-stream.
   */
  protected int firstByte = -1;

  public SocketProcessor(TransactionState state, HttpConnectionData httpConnectionData) {
    super(null);
    this.state = state;
    this.httpConnectionData = httpConnectionData;
    this.shuttingDown = new AtomicBoolean(false);
    this.connectStarted = new AtomicBoolean(false);
  }

  /**
   * The helper is built only on the first call; later calls reuse it with its first host, port and
   * certificate. With no socket yet, connect does the handshake after the TCP connection is made.
   */
  public void addSSL(String host, int port, String clientCert, String passwordStr)
      throws IOException {

    if (sslHelper == null) {
      sslHelper = new SSLSocketHelper(state, httpConnectionData, host, port, clientCert,
          passwordStr);
    }
    if (socket != null) {
      addSSLToSocket();
    }
  }

  private void addSSLToSocket() throws IOException {

    try {
      // The helper returns a wrapping socket that replaces the field, so all later reads, writes
      // and closes go through the SSL socket.
      socket = sslHelper.addSSLToSocket(socket);
      ((SSLSocket) socket).addHandshakeCompletedListener(new HandshakeCompletedListener() {
        // Records the SSL end time, removes itself so it runs only once, and clears TCP_NODELAY,
        // which was set just for the handshake.
        public void handshakeCompleted(HandshakeCompletedEvent event) {
          httpConnectionData.setTimeSSLEnd(state.getPausableTimer().currentTimeMillis());
          logger.trace("Socket connected on localport " + socket.getLocalPort());
          event.getSocket().removeHandshakeCompletedListener(this);
          setTcpNoDelay(false);
        }
      });
      // No-delay while handshaking so small handshake records go out at once instead of being held
      // back for coalescing.
      setTcpNoDelay(true);
      IPausableTimer pausableTimer = state.getPausableTimer();
      // Raised here and lowered in the finally, so the counter stays balanced whether the
      // handshake succeeds or throws; on failure the socket is also closed before the exception is
      // rethrown.
      state.incrementActivityCounter();
      httpConnectionData.setTimeSSLStart(pausableTimer.currentTimeMillis());
      ((SSLSocket) socket).startHandshake();
    } catch (IOException ex) {
      logger.error("Connection exception initializing SSL: " + ex.getMessage());
      closeChannel();
      throw ex;
    } finally {
      state.decrementActivityCounter();
    }
  }

  /**
   * True only when not shutting down and the socket exists, is bound, connected and open, and
   * neither direction has been shut down.
   */
  public synchronized boolean isAlive() {

    if (shuttingDown.get()) {
      return false;
    }
    if (socket == null) {
      return false;
    }
    if (socket.isClosed()) {
      return false;
    }
    if (!socket.isConnected()) {
      return false;
    }
    if (!socket.isBound()) {
      return false;
    }
    if (socket.isInputShutdown()) {
      return false;
    }
    if (socket.isOutputShutdown()) {
      return false;
    }

    return true;
  }

  /**
   * getAndSet lets only the first caller close the socket; later or concurrent callers return at
   * once. The data argument is not used.
   */
  public void close(ByteBuffer data) {

    String myID = toString();

    logger.trace("Trying to close socket to " + myID);

    // If this netChannel is already closing, just return out
    if (shuttingDown.getAndSet(true)) {
      logger.trace("Already shutting down!");
      return;
    }

    closeChannel();

    logger.trace("Socket close complete for " + myID);
  }

  private void closeChannel() {

    logger.trace("Closing socket");
    if (socket != null) {
      try {
        // SSLSocket does not support shutdownInput or shutdownOutput, so only plain sockets are
        // half-closed before the full close.
        if (socket.isConnected() && !(socket instanceof SSLSocket)) {
          socket.shutdownInput();
          socket.shutdownOutput();
        }
        if (!socket.isClosed()) {
          socket.close();
        }
        logger.trace("Socket closed");
      } catch (IOException ex) {
        logger.trace("Exception shutting down socket", ex);
      } finally {
        // Cleared even when closing throws, so isAlive reports false from then on; close errors
        // are only logged.
        socket = null;
      }
    } else {
      logger.info("Socket already null at disconnect time (either already closed or never opened)");
    }
  }

  /**
   * A second call, or a call after close, returns without error and without connecting. Timeouts
   * and other I/O errors close the socket and rethrow the original exception, and the finally
   * lowers the activity counter in every case.
   */
  public synchronized void connect(InetAddress connectTo, int port, long timeout, ByteBuffer data)
      throws IOException {

    String myID = toString();
    logger.trace("Connecting to " + myID);

    if (connectStarted.getAndSet(true)) {
      return;
    }

    if (shuttingDown.get()) {
      return;
    }

    IPausableTimer pausableTimer = state.getPausableTimer();
    state.incrementActivityCounter();
    httpConnectionData.setTimeConnectionStart(pausableTimer.currentTimeMillis());
    try {
      // A socket that is still open is reused, and if it is already connected only the timing and
      // SSL steps run.
      if ((socket == null) || socket.isClosed()) {
        socket = new Socket();
      }
      try {
        if (!socket.isConnected()) {
          // timeout is in milliseconds; Socket.connect treats 0 as waiting without limit.
          socket.connect(new InetSocketAddress(connectTo, port), (int) timeout);
        }

        // Set the time we connected
        httpConnectionData.setTimeConnected(pausableTimer.currentTimeMillis());
        logger.trace("Socket connected on localport " + socket.getLocalPort());
        // Set only if addSSL was called before connect.
        if (sslHelper != null) {
          addSSLToSocket();
        }
      } catch (SocketTimeoutException ex) {
        logger.error("Timed out opening socket to " + connectTo.getHostAddress());
        closeChannel();
        throw ex;
      } catch (IOException ex) {
        logger.error(
            "Connection exception connecting to " + connectTo.getHostAddress() + ": " +
                ex.getMessage());
        closeChannel();
        throw ex;
      }
    } finally {
      state.decrementActivityCounter();
    }

    logger.trace("Completed connection attempt to " + myID);
  }

  /**
   * Waits up to timeout milliseconds for one byte, which shows whether the peer has started to
   * answer; the byte is kept in firstByte for the next read. End-of-stream closes the socket and
   * returns false; a timeout closes it and throws InterruptedIOException.
   */
  public synchronized boolean readFirstByte(int timeout) throws IOException {

    logger.trace("Attempting to read first byte from " + this.toString());

    if (shuttingDown.get()) {
      return false;
    }

    // Make sure we're still connected.
    if (isAlive()) {
      try {
        // Set up the socket to check for the first byte
        socket.setSoTimeout(timeout);
        InputStream is = socket.getInputStream();
        firstByte = is.read();
        if (firstByte == -1) {
          logger.debug("Socket has reached end-of-stream, closing.");
          close(null);
          return false;
        } else {
          logger.trace("Read first byte from " + this.toString());
          return true;
        }
      } catch (SocketTimeoutException ex) {
        logger.error("Timed out reading from socket");
        close(null);
        throw new InterruptedIOException("Failed to read from socket within " + timeout +
            " milliseconds");
      } catch (IOException ex) {
        logger.error("Socket problem, and not closed normally, forcing a close now.");
        close(null);
        throw ex;
      }
    } else {
      logger.error("Channel was already closed.");
      return false;
    }
  }

  /**
   * Returns the bytes added to data, counting a pending first byte. Example: data has 100 bytes
   * free and a byte is pending; it is put first, a 99-byte buffer is read, and if 40 bytes arrive
   * the result is 41.
   */
  public synchronized int read(ByteBuffer data, int timeout) throws IOException {

    logger.trace("Reading data from " + this.toString());

    if (shuttingDown.get()) {
      return -1;
    }

    // Make sure we're still connected.
    if (isAlive()) {
      int bytesRead = 0;
      if (firstByte != -1) {
        data.put((byte) firstByte);
        bytesRead++;
        firstByte = -1;
      }
      try {
        socket.setSoTimeout(timeout);
        InputStream is = socket.getInputStream();
        // Sized to the room left after the pending byte, so the put below cannot overflow data.
        byte[] buffer = new byte[data.remaining()];
        int theseBytesRead = is.read(buffer);
        if (theseBytesRead == -1) {
          logger.debug("Socket has reached end-of-stream, closing.");
          close(null);
          return -1;
        } else {
          bytesRead += theseBytesRead;
          data.put(buffer, 0, theseBytesRead);
          logger.trace("Read " + bytesRead + " bytes from " + toString());
          return bytesRead;
        }
      } catch (SocketTimeoutException ex) {
        logger.error("Timed out reading from socket");
        close(null);
        throw new InterruptedIOException("Failed to read from socket within " + timeout +
            " milliseconds");
      } catch (IOException ex) {
        logger.error("Socket problem, and not closed normally, forcing a close now.");
        close(null);
        throw ex;
      }
    } else {
      logger.error("Channel was already closed.");
      return -1;
    }
  }

  /**
   * Sends all remaining bytes of data in one call and flushes them, returning the count; an I/O
   * error closes the socket and is rethrown.
   */
  public synchronized int write(ByteBuffer data, int timeout) throws IOException {

    logger.trace("Writing data to " + this.toString());
    if (shuttingDown.get()) {
      logger.trace("Channel is shutting down");
      return -1;
    }

    // Make sure we're still connected.
    if (isAlive()) {

      try {
        OutputStream os = socket.getOutputStream();
        int size = data.remaining();
        if (data.hasArray()) {
          byte[] buffer = data.array();
          // Heap buffers are written straight from their backing array. Example: arrayOffset 0,
          // position 10, limit 50 writes array bytes 10 to 49, and the position is moved to 50 by
          // hand because the stream does not touch the buffer.
          os.write(buffer, data.arrayOffset() + data.position(), size);
          data.position(data.position() + size);
        } else {
          // Direct and read-only buffers have no usable array, so they are copied out; get already
          // advances their position.
          byte[] buffer = new byte[size];
          data.get(buffer, 0, size);
          os.write(buffer);
        }
        os.flush();
        logger.trace("Wrote " + size + " bytes to " + this.toString());
        return size;
      } catch (IOException ex) {
        logger.error("Socket problem, and not closed normally, forcing a close now.");
        close(null);
        throw ex;
      }
    } else {
      logger.error("Channel was already closed.");
      return -1;
    }
  }

  @Override
  public void abort() {
  }

  public void destroy() {
  }

  @Override
  public void setTcpNoDelay(boolean noDelay) {
    // Does nothing when there is no socket; a failure is logged, not thrown.
    if (socket != null) {
      try {
        socket.setTcpNoDelay(noDelay);
      } catch (SocketException e) {
        logger.error("Unable to set TcpNoDelay on socket", e);
      }
    }
  }

  @Override
  public int getReceiveBufferSize() {
    if (socket != null) {
      try {
        return socket.getReceiveBufferSize();
      } catch (SocketException e) {
        logger.error("Unable to get receive buffer size");
      }
    }
    // -1 when there is no socket or the size cannot be read.
    return -1;
  }

  /**
   * Used as the connection label in the log messages above.
   */
  @Override
  public String toString() {
    if (httpConnectionData == null) {
      return "Disconnected connection";
    }
    return "Connection " + httpConnectionData.getID();
  }

}
