/*
 * Holds the outcome of one HTTP exchange, either a Reply or an HttpException depending on which
 * constructor was used, plus a retry flag that callers set and read.
 */
package com.quavovel.http;

public class ReplyContainer {

    private Reply reply;
    private HttpException cause = null;
    private boolean retry = false;

    public ReplyContainer(Reply rv) {
        this.reply = rv;
    }

    public ReplyContainer(HttpException ioe) {
        this.cause = ioe;
    }

    public Reply getReply() {
        return this.reply;
    }

    public int getResponseCode() {
        // Prefers the reply's status line, and falls back to the exception's error code only when
        // no reply was given.
        if (this.reply != null)
            return this.reply.getStatusLine().getResponseCode();
        else
            return this.cause.getErrorCode();

    }

    public HttpException getCause() {
        return this.cause;
    }

    /**
     * @return the retry
     */
    public boolean isRetry()
    {
        return this.retry;
    }

    /**
     * @param retry the retry to set
     */
    public void setRetry(boolean retry)
    {
        this.retry = retry;
    }
}
