/*
 * Checked exception signalling that a response could not be built, with an optional message.
 */
package com.quavovel.common.include;

public class ResponseCreationException extends Exception
{
    public ResponseCreationException()
    {
    }
    
    public ResponseCreationException( String mess )
    {
        super( mess );
    }
}
