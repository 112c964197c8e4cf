/*
 * Wraps a response stream and copies every byte read into an in-memory buffer. When a bulk read
 * reaches end of stream or the stream is closed, and the reply reports its download complete, the
 * buffered bytes become the reply body. The reply is then passed, once, to
 * HttpConnection.completeResponseRetrieval with the transaction state.
 */
package com.quavovel.http;

import com.quavovel.http.manager.TransactionState;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpEventInputStream extends FilterInputStream {

    private ByteArrayOutputStream savedBytes;
    private Reply reply;
    private TransactionState txnState;
    private boolean firedEvents = false;
    
    public HttpEventInputStream(InputStream inStream, Reply reply, TransactionState txnState) {
        super(inStream);
        // 64 KB is only the starting capacity; the buffer grows to hold the whole body.
        savedBytes = new ByteArrayOutputStream(64 * 1024);
        this.reply = reply;
        this.txnState = txnState;
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads never fire the ending events, even at end of stream; only the bulk
        // read or close does.
        int oneByte = super.read();
        if (oneByte != -1) {
            savedBytes.write(oneByte);
        }
        return oneByte;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int bytesRead = super.read(b, off, len);
        if (bytesRead != -1) {
            savedBytes.write(b, off, bytesRead);
        } else if (bytesRead == -1) {
            // end of file stream so downloadComplete
            fireEndingEvents();
        }
        return bytesRead;
    }

    private void fireEndingEvents() {
        // The flag stops a second delivery when both end of stream and close reach here.
        if (reply.isDownloadComplete() && !firedEvents) {
            firedEvents = true;
            byte[] bytes = savedBytes.toByteArray();
            reply.setBody(bytes);
            reply = HttpConnection.completeResponseRetrieval(reply, txnState);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        fireEndingEvents();
    }
}
