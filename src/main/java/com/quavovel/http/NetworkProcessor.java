package com.quavovel.http;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Manage a connection (including buffers).
 *
 * NOTE: This class is used for sequentially ordered chains of network
 * connections, but is not thread safe. It's up to clients to coordinate access
 * to objects of this class. Must call {@link #destroy()} before garbage
 * collection.
 */
public class NetworkProcessor {

    protected NetworkProcessor next;

    /**
     * Build a new network processor.
     *
     * @param next What to do with the data once it's read. <code>null</code> is
     * acceptable; other values may assert that the data is actually sent.
     */
    public NetworkProcessor(NetworkProcessor next) {
        this.next = next;
    }

    /**
     * Set a new downstream processor.
     *
     * @param newNext the new next processor, never <code>null</code>
     * @return the previous next processor
     */
    public NetworkProcessor updateNext(NetworkProcessor newNext) {
        NetworkProcessor oldNext = this.next;
        this.next = newNext;
        return oldNext;
    }

    /**
     * Is this connection talking to a remote host?
     */
    public boolean isAlive() {
        return next.isAlive();
    }

    /**
     * Return the next pipe in the chain, or <code>null</code>.
     */
    public NetworkProcessor getNext() {
        return next;
    }

    /**
     * Connect to a remote host, timing out if necessary.
     *
     * @param connectTo address to connect to
     * @param port remote port
     * @param timeout number of seconds before a timeout
     * @param data data to send as soon as we connect
     * @throws IOException if the connections fails, times out, or is
     * interrupted
     */
    public void connect(InetAddress connectTo, int port, long timeout,
            ByteBuffer data) throws IOException {

        if (next != null) {
            next.connect(connectTo, port, timeout, data);
        }
    }

    /**
     * Write a ton of data to the stream, no guarantees about latency.
     *
     * @param data data buffer, already in network byte order
     * @param timeout number of seconds before a timeout
     * @return number of bytes written
     */
    public int write(ByteBuffer data, int timeout) throws IOException {

        if (next == null) {
            return -1;
        }

        return next.write(data, timeout);
    }

    /**
     * Reads a single byte of data from the given stream.
     *
     * @param timeout The amount of time to wait before timing out the
     * read
     * @return boolean indicating success
     */
    public boolean readFirstByte(int timeout) throws IOException {

        if (next == null) {
            return false;
        }

        return next.readFirstByte(timeout);
    }

    /**
     * Reads a ton of data from the given stream.
     * @return number of bytes read
     */
    public int read(ByteBuffer data, int timeout) throws IOException {

        if (next == null) {
            return -1;
        }

        return next.read(data, timeout);
    }

    /**
     * Closes the stream.
     */
    public void close(ByteBuffer data) throws IOException {

        if (next != null) {
            next.close(data);
        }
    }

    /**
     * Clean up all resources.
     */
    public void destroy() {
        if (next != null) {
            next.destroy();
        }
    }

    /**
     * Drop all resources without cleanly tearing anything down. This is used
     * for quick hacks when we can't just grab the existing task info from
     * something down the pipe. The default implementation just calls abort() on
     * everything downstream. Implementations managing resources should
     * appropriately free those resources.
     */
    public void abort() {
        if (next != null) {
            next.abort();
        }
    }

    public void setTcpNoDelay(boolean b) {
        if (next != null) {
            next.setTcpNoDelay(b);
        }
    }

    public int getReceiveBufferSize() {
        if (next != null) {
            return next.getReceiveBufferSize();
        }

        return -1;
    }
}
