package com.quavovel.http;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.common.util.Utils;

import org.apache.log4j.Logger;

public class StatusLine
{
    protected final static Logger logger = Logger.getLogger(StatusLine.class.getName());

    private static final String OK_STATUS_LINE = "HTTP/1.1 200 OK";
    private static final String ERROR_STATUS_LINE_START = "HTTP/1.1 ";
    private static final String ERROR_STATUS_LINE_END = " BAD";

    /**
     * The HTTP version in use
     */
    private String version;

    /**
     * The response code
     */
    private int responseCode;

    /**
     * The reason phrase for the response code
     */
    private String reason;

    /** Constructor
     *
     * @param status The status line in string format.
     * @throws InvalidHeaderException if the header string is garbled
     */
    public StatusLine(
            String status)
            throws InvalidHeaderException
    {
        // Normalize whitespace.
        status = status.replace("\t", " ");
        status = Utils.squeeze(status.trim(), " ");

        int space = -1;

        // Parse the version
        if ((space = status.indexOf(" ")) != -1) {
            version = status.substring(0, space);
            if (version.length() == 0) {
                throw new InvalidHeaderException("No HTTP/<version> specified");
            }
        } else {
            throw new InvalidHeaderException("No response code specified");
        }

        // Parse the response code.
        String sResponseCode = null;
        int space2 = -1;
        space++;
        if ((space2 = status.indexOf(" ", space)) != -1) {

            sResponseCode = status.substring(space, space2);
            space2++;
            reason = status.substring(space2);
        } else {

            sResponseCode = status.substring(space);
        }

        if (sResponseCode == null || sResponseCode.length() == 0) {
            throw new InvalidHeaderException("No response code specified");
        }
        try {
            responseCode = Integer.parseInt(sResponseCode);
        }
        catch (NumberFormatException nfe) {
            throw new InvalidHeaderException("No response code specified");
        }

    }

   /**
    * Gets the HTTP version in which this response was made.
    *
    * @return Returns the HTTP version in use
    */
    public String getVersion()
    {
      return version;
    }

   /**
    * Gets the HTTP response code header in this response
    *
    * @return Returns the HTTP response code
    */
    @GomezPublicApi
    public int getResponseCode()
    {
      return responseCode;
    }

   /**
    * Sets the HTTP response code header in this response. This should
    * only be called by extremely advanced users.
    * @param code the new response code.
    */
    public void setResponseCode(int code)
    {
      responseCode = code;
    }

   /**
    * Gets the HTTP response code type from the response.  There are five categories
    * that the response code represents.
    * @return The first digit of the response code represents different information about
    * the type of response:
    * <ul>
    * <li>1: Informational. Request received and continuing process</li>
    * <li>2: Success. Action was successfully received, understood, and  accepted</li>
    * <li>3: Redirection. Further action must be taken in order to complete the request</li>
    * <li>4: Client Error. The request contains bad syntax or cannot be fulfilled</li>
    * <li>5: Server Error. The server failed to fulfill an apparently valid request</li>
    * </ul>
    *
    * This method returns the integer value of the response code type as a convenience if one
    * wants to determine what type of error code was received.  If the response code is invalid,
    * the whole response code is returned.  This may never happen.
    *
    * @return the HTTP response code type
    */
    @GomezPublicApi
    public int getResponseCodeType()
    {
      return ((responseCode > 0) ? (responseCode / 100) : responseCode);
    }

   /**
    * Gets the HTTP response code reason from the response.
    * This should likely only be used for human consumption,
    * unless a service is being developed and a greater syntax
    * has been developed by the service provider.
    *
    * @return Returns the reason phrase from the response
    */
    public String getReason()
    {
      return reason;
    }

    /** Creates a status line from the given string.
     *
     * @param line input status line
     * @return new StatusLine object based on the line, or null if it cannot be parsed
     */
    @GomezPublicApi
    public static StatusLine createStatusLine(String line)
    {
        StatusLine dynamicStatusLine = null;
        try {
            dynamicStatusLine = new StatusLine(line);
        }
        catch (InvalidHeaderException e) {
            if (HttpEngine.DEBUG) {
                logger.error("Your hard coded string is weak", e);
            }
            assert false;
        }
        return dynamicStatusLine;
    }

    @GomezPublicApi
    public static StatusLine createOKStatusLine()
    {
        return createStatusLine(OK_STATUS_LINE);
    }

    public static StatusLine createErrorStatusLine(int responseCode)
    {
        return createStatusLine(ERROR_STATUS_LINE_START + responseCode + ERROR_STATUS_LINE_END);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(version);
        sb.append(" ");
        sb.append(responseCode);
        if (reason != null) {
            sb.append(" ");
            sb.append(reason);
        }
        return sb.toString();
    }
}
