/*
 * Checked exception for XML missing required content or holding bad values.
 */
package com.quavovel.common.include;

public class XMLParseException extends Exception
{
    public XMLParseException()
    {
    }
    
    public XMLParseException( String mess )
    {
        super( mess );
    }
}
