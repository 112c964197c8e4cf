package com.quavovel.http;

import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.data.RequestData;

import java.io.IOException;

/**
 * Thrown when an HTTP exception occurs.
 */
public class HttpException extends IOException {

    private static final long serialVersionUID = 1L;
    protected Request request;

    /**
     * Construct an HTTP exception with a message.
     * @param msg Exception message.
     * @param request {@link Request} in which the exception occurred.
     */
    public HttpException(String msg, Request request) {
        super(msg);
        this.request = request;
    }

    /**
     * Construct an HTTP exception.
     * @param request {@link Request} in which the exception occurred.
     */
    public HttpException(Request request) {
        this.request = request;
    }

    /**
     * Construct an HTTP exception with an attached exception.
     * @param e Attached exception.
     * @param request {@link Request} in which the exception occurred.
     */
    public HttpException(Exception e, Request request) {
        super(e);
        this.request = request;
    }

    /**
     * Get the {@link Request} in which the exception occurred.
     * @return The {@link Request} in which the exception occurred.
     */
    public Request getRequest() {
        return request;
    }

    /**
     * Get the {@link RequestData} associated with the request in which the
     * exception occurred.
     * @return The {@link RequestData} associated with the {@link Request} in
     * which the exception occurred.
     */
    public RequestData getRequestData() {
        return request.getRequestData();
    }

    /**
     * Get the {@link HttpConnectionData} associated with the
     * {@link RequestData} associated with the request in which the exception
     * occurred.
     * @return The {@link HttpConnectionData} associated with the
     * {@link RequestData} associated with the {@link Request} in which the
     * exception occurred.
     */
    public HttpConnectionData getConnectionData() {
        return getRequestData().getHttpConnectionData();
    }

    /**
     * Get the error code associated with the exception.  If the exception
     * wasn't caused by an error response <code>0</code> is returned.
     * @return Error code associated with the exception or <code>0</code> if
     * the exception wasn't caused by an error response.
     */
    public int getErrorCode() {
        return request.getRequestData().getResponseCode();
    }

}
