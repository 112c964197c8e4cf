/*
 * Unchecked exception carrying the message and cause of a failed document parse.
 */
package com.quavovel.parser.dom.w3c.html;

public class DocumentBuildingException extends RuntimeException
{
    public DocumentBuildingException(String msg,Throwable cause)
    {
        super(msg,cause);
    }
}
