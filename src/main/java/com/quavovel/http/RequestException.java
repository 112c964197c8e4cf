package com.quavovel.http;

/**
 * An exception representing an error sending a request
 */
public class RequestException extends HttpException {
	private static final long serialVersionUID = 1L;
	private Throwable cause;
	
	/**
	 * Create a RequestException
	 */
	public RequestException(Request request) {
		this(request, (Throwable)null);
	}
	
	/**
	 * Create a RequestException with a message
	 */
	public RequestException(Request request, String message) {
		super(message, request);
	}
	
	/**
	 * Create a RequestException with a cause
	 */
	public RequestException(Request request, Throwable cause) {
		super("Unable to send request: " + request.toString(), request);
		this.cause = cause;
	}
	
	/**
     * Get the cause of the exception, or null if none was given.
     */
    @Override
    public Throwable getCause() 	{
    	return cause;
    }	
}
