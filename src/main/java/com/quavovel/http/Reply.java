package com.quavovel.http;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.common.util.Utils;
import com.quavovel.http.events.ByteFilter;
import com.quavovel.http.events.CharacterFilter;
import com.quavovel.http.events.FilteredByteStream;
import com.quavovel.http.events.FilteredCharacterReader;
import com.quavovel.http.events.FilteredLineReader;
import com.quavovel.http.events.LineFilter;
import com.quavovel.http.events.LineRegexFilter;
import com.quavovel.http.events.LineReplaceFilter;
import com.quavovel.http.headers.Headers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Logger;

/**
 * This class represents an HTTP reponse and it's related data.
 */
public class Reply implements HttpReply
{
    protected static final Logger logger = Logger.getLogger(Reply.class.getName());
    static final Pattern META_PATTERN = Pattern.compile(
        "<\\s*meta\\s*http-equiv\\s*=\\s*\"?\\s*Content-Type\\s*\"?.*;\\s*charset\\s*=\\s*([^\\s\\\">]+).*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final String DEFAULT_CHARSET = "windows-1252";
    static final int DEFAULT_GZIP_BUFFER = 8192;

    private StatusLine statusline;
    private Request request;
    private Headers headers;
    private byte[] body = null;
    private String bodyString = null;
    private InputStream bodyStream = null;
    private HttpEventInputStream bodyStreamBytes = null;
    private boolean cachedReply = false;
    private long timeReceived = 0;
    private String charset = DEFAULT_CHARSET;
    private boolean isParseable = false;
    private boolean downloadCompletedSuccessfully = false;
    private List<ByteFilter> byteFilters = new ArrayList<ByteFilter>();
    private List<CharacterFilter> charFilters = new ArrayList<CharacterFilter>();
    private List<LineFilter> lineFilters = new ArrayList<LineFilter>();

    /**
     * Create a reply with no headers
     * @param request
     * @param statusline
     */
    public Reply(Request request, StatusLine statusline)
    {
        this(request, statusline, new Headers());
    }

    /**
     * Create a reply with headers and no body
     * @param request
     * @param statusline
     * @param headers
     */
    public Reply(Request request, StatusLine statusline, Headers headers)
    {
        this.request = request;
        request.setReply(this);
        this.statusline = statusline;
        this.headers = headers;
    }

    /**
     * Constructor which clones the given reply with a different request
     *
     * @param request
     * @param reply the reply to copy
     */
    public Reply(Request request, Reply reply)
    {
        this(request, reply.statusline, reply.headers);
        this.body = reply.body;
        this.bodyString = null;
        this.cachedReply = reply.cachedReply;
        this.timeReceived = reply.timeReceived;
        this.charset = reply.charset;
        this.isParseable = reply.isParseable;
    }

    /**
     * @param request
     * @param statusline
     * @param headers
     * @param body
     */
    public Reply(Request request, StatusLine statusline, Headers headers, byte[] body)
    {
        this(request, statusline, headers);
        this.body = handleContentEncoding(headers, body);
    }

    /* (non-Javadoc)
     * @see com.quavovel.http.HttpReply#getRequest()
     */
    @Override
    @GomezPublicApi
    public Request getRequest()
    {
        return this.request;
    }

    /* (non-Javadoc)
     * @see com.quavovel.http.HttpReply#getStatusLine()
     */
    @Override
    @GomezPublicApi
    public StatusLine getStatusLine()
    {
        return this.statusline;
    }

    /**
     * Set the status line
     *
     * @param line HTTP status line
     */
    @GomezPublicApi
    public void setStatusLine(StatusLine line)
    {
        this.statusline = line;
    }

    /* (non-Javadoc)
     * @see com.quavovel.http.HttpReply#getHeaders()
     */
    @Override
    @GomezPublicApi
    public Headers getHeaders()
    {
        return this.headers;
    }

    /**
     * Set the headers to the specified object
     *
     * @param h Headers to set
     */
    public void setHeaders(Headers h)
    {
        this.headers = h;
    }

    /**
     * Set the body without looking at the content-encoding. bodyString is also set to null
     *
     * @param bytes Array of bytes to be the body
     */
    @GomezPublicApi
    public synchronized void setBody(byte[] bytes)
    {
        this.bodyString = null;
        this.body = bytes;
    }

    /**
     * Set the body, looking at the content encoding to see
     * if the body needs to be decoded. bodyString is set to null.
     *
     * @param bytes
     */
    public void setBodyIncludeEncoding(byte[] bytes)
    {
        this.bodyString = null;
        this.body = handleContentEncoding(this.headers, bytes);
    }

    /* (non-Javadoc)
     * @see com.quavovel.http.HttpReply#getBody()
     */
    @Override
    public synchronized byte[] getBody()
    {
        return this.body;
    }

    /**
     * Remove the body bytes from the reply. This allows reducing memory consumed
     * by the engine without destroying the transaction information.
     */
    public synchronized void flushBody()
    {
        this.body = null;
        this.bodyString = null;
    }

    /**
     * Determines if a reply is cached or not
     *
     * @return True if the reply is cached, False if the reply is not
     */
    public boolean cachedReply()
    {
        return this.cachedReply;
    }

    /**
     * Set to true if the response is cached, false otherwise.
     *
     * @param b True if the response is cached, false otherwise.
     */
    public void setCachedReply(boolean b)
    {
       this.cachedReply = b;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Reply ");
        buf.append(this.request.getUrl());
        if (this.statusline != null)
        {
            buf.append(" ");
            buf.append(this.statusline.toString());
        }
        return buf.toString();
    }

    /**
     * Looks at the leading bytes to check for BOMs,
     * which may indicate UTF-16 or UTF-8
     *
     * @param buffer bytes for analysis
     * @param bytesRead how many bytes were read into the buffer
     * @return "UTF-16" if BOM was found for UTF-16,
     *         "UTF-8" if BOM was found for UTF-8,
     *         otherwise null
     */
    private String determineUnicodeViaBOM(byte[] buffer, int bytesRead)
    {
        if (buffer==null || bytesRead<2)
        {
            return null;
        }
        String unicodeType = null;
        String b1 = Utils.hexDigit(buffer[0]);
        String b2;
        if ("ff".equals(b1))
        {
            b2 = Utils.hexDigit(buffer[1]);
            if ("fe".equals(b2))
            {
                logger.debug("BOM indicates UTF-16BE");
                unicodeType = "UTF-16";
            }
        }
        else if ("fe".equals(b1))
        {
            b2 = Utils.hexDigit(buffer[1]);
            if ("ff".equals(b2))
            {
                logger.debug("BOM indicates UTF-16LE");
                unicodeType = "UTF-16";
            }
        }
        else if ("ef".equals(b1))
        {
            if (bytesRead<3)
            {
                return null;
            }
            b2 = Utils.hexDigit(buffer[1]) + Utils.hexDigit(buffer[2]);
            if ("bbbf".equals(b2))
            {
                logger.debug("BOM indicates UTF-8");
                unicodeType = "UTF-8";
            }
        }
        return unicodeType;
    }

    /**
     * @param str
     */
    @Override
    @GomezPublicApi
    public synchronized void setBodyString(String str)
    {
        bodyString = str;
    }

    /* (non-Javadoc)
     * @see com.quavovel.http.HttpReply#getBodyString()
     */
    @Override
    @GomezPublicApi
    public synchronized String getBodyString()
    {
        if (bodyString != null)
        {
            return bodyString;
        }
        byte[] buffer = body;
        if (buffer == null)
        {
            logger.debug("Response buffer is null");
            return null;
        }
        else if (buffer.length == 0)
        {
            return "";
        }
        if (HttpEngine.DEBUG)
        {
            logger.debug("Buffer length is " + buffer.length);
        }
        String decodedString = null;
        try
        {
            decodedString = convertBytesToString(buffer);
        }
        catch (IOException e)
        {
            logger.error("Unable to perform character encoding, trying default", e);
            decodedString = new String(buffer);
        }
        if (decodedString != null)
        {
            Matcher m = META_PATTERN.matcher(decodedString);
            if (m.find())
            {
                String newCharset = m.group(1);
                if (newCharset.equalsIgnoreCase("unicode"))
                {
                    newCharset = "utf-8";
                }
                if (!charset.equalsIgnoreCase(newCharset))
                {
                    try
                    {
                        decodedString = new String(buffer, newCharset);
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        logger.error("Unable to support encoding from meta: " + newCharset);
                    }
                }
            }
        }
        bodyString = decodedString;
        return bodyString;
    }

    /**
     * @param source bytes to convert to string
     * @return string with base encoding
     * @throws IOException
     */
    private String convertBytesToString(byte[] source) throws IOException
    {
        Reader reader = convertBytesToString(new ByteArrayInputStream(source));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        int numChars = 0;
        while ((numChars = reader.read(buf)) != -1)
        {
            sb.append(buf, 0, numChars);
        }
        return sb.toString();
    }

    /**
     * @param sourceStream
     * @return Reader with the Stream's contents converted to the correct charset
     * @throws IOException
     */
    private Reader convertBytesToString(InputStream sourceStream) throws IOException
    {
        Reader reader = null;
        PushbackInputStream pbStream = new PushbackInputStream(sourceStream, 4);
        byte[] readAheadBuf = new byte[3];
        int bytesRead = pbStream.read(readAheadBuf);
        String unicodeType = determineUnicodeViaBOM(readAheadBuf, bytesRead);
        if (unicodeType != null)
        {
            try
            {
                // UTF-8 BOM is three bytes so it is skipped here.
                if ("UTF-8".equals(unicodeType))
                {
                    reader = new InputStreamReader(pbStream, unicodeType);
                }
                else
                {
                    // Return the bytes before passing to the StreamReader
                    pbStream.unread(readAheadBuf, 0, bytesRead);
                    reader = new InputStreamReader(pbStream, unicodeType);
                }
            }
            catch (Exception ex)
            {
                logger.error("Unable to load " + unicodeType + " character encoder");
                reader = new InputStreamReader(pbStream);
            }
        }
        else
        {
            // Return the bytes before passing to the StreamReader
            if (bytesRead > 0)
            {
                pbStream.unread(readAheadBuf, 0, bytesRead);
            }
            charset = "windows-1252";

            String contentType = headers.getFirstValue("Content-Type");
            String newCharset = findCharset(contentType);
            if (newCharset != null)
            {
                charset = newCharset;
            }
            if (Charset.forName("ISO-8859-1").aliases().contains(charset))
            {
                charset = "windows-1252";
            }
            try
            {
                reader = new InputStreamReader(pbStream, charset);
            }
            catch (UnsupportedEncodingException ex)
            {
                logger.error("Unable to support encoding: " + charset);
                reader = new InputStreamReader(pbStream);
            }
        }
        return reader;
    }

    /**
     * Find the charset for the string.
     *
     * @param contentType
     */
    public static String findCharset(String contentType)
    {
        String charset = null;
        if (contentType != null)
        {
            int charsetIndex = contentType.toLowerCase().indexOf("charset");
            if (charsetIndex != -1)
            {
                int equalsIndex = contentType.indexOf("=", charsetIndex);
                int semiIndex = contentType.indexOf(";", charsetIndex);
                if ((semiIndex > equalsIndex) || ((semiIndex == -1) && (equalsIndex != -1)))
                {
                    if (semiIndex == -1)
                    {
                        semiIndex = contentType.length();
                    }
                    charset = contentType.substring(equalsIndex + 1, semiIndex).trim();
                }
            }
        }
        return charset;
    }

    /**
     * @param headers
     * @param buffer
     */
    private byte[] handleContentEncoding(Headers headers, byte[] buffer)
    {
        byte[] contentBuffer = buffer;
        String contentEncoding = headers.getFirstValue("content-encoding");
        InputStream decoderStream = getDecoderStream(contentEncoding, contentBuffer);
        if (decoderStream!=null)
        {
            // Key logic here is, since our stream is filtered but we want an byte array to
            // return, the best way is to use an OutputStream to get the filtered data.
            ByteArrayOutputStream decodedBufferStream = new ByteArrayOutputStream(contentBuffer.length);
            try
            {
                int bufferSize = (contentBuffer.length >> 1) + 1000;
                byte[] buf = new byte[bufferSize];
                int numRead;
                while ((numRead = decoderStream.read(buf)) >= 0) 
                {
                    decodedBufferStream.write(buf, 0, numRead);
                }
            }
            catch (Exception e)
            {
                if (HttpEngine.DEBUG)
                {
                    logger.error("Failed to parse " + contentEncoding + " encoded file", e);
                }
                // Nothing decoded: the body was not so encoded, keep it as received
                if (decodedBufferStream.size() == 0)
                {
                    return buffer;
                }
            }
            finally
            {
                contentBuffer = decodedBufferStream.toByteArray();
            }
        }
        return contentBuffer;
    }

    /**
     * @param contentEncoding
     * @param source
     * @return
     */
    private InputStream getDecoderStream(String contentEncoding, byte[] source)
    {
        return getDecoderStream(contentEncoding, new ByteArrayInputStream(source), (source.length >> 1) + 1000);
    }

    /**
     * @param contentEncoding
     * @param source
     * @return
     */
    private InputStream getDecoderStream(String contentEncoding, InputStream source)
    {
        return getDecoderStream(contentEncoding, source, Reply.DEFAULT_GZIP_BUFFER);
    }

    /**
     * @param contentEncoding
     * @param source
     * @param bufferSize
     * @return
     */
    private InputStream getDecoderStream(String contentEncoding, InputStream source, int bufferSize)
    {
        InputStream decoderStream = null;
        try
        {
            if ("gzip".equalsIgnoreCase(contentEncoding))
            {
                if (HttpEngine.DEBUG)
                {
                    logger.debug("Using GZIPInputStream because Content-Encoding: gzip");
                }
                decoderStream =  new GZIPInputStream(source, bufferSize);
            }
            else if ("deflate".equalsIgnoreCase(contentEncoding))
            {
                if (HttpEngine.DEBUG)
                {
                    logger.debug("Using InflaterInputStream because Content-Encoding: deflate");
                }
                // A trailing dummy byte is appended to the source for the raw inflater.
                byte[] dummyByte = new byte[1];
                SequenceInputStream sis = new SequenceInputStream(source, new ByteArrayInputStream(dummyByte));
                decoderStream =  new InflaterInputStream(sis, new Inflater(true));
            }
        }
        catch (IOException e)
        {
            if (HttpEngine.DEBUG)
            {
                logger.error("Can't create decoder stream", e);
            }
        }
        return decoderStream;
    }

    /**
     * Create an empty dynamic reply
     * @param req
     * @return
     */
    public static Reply createDynamicReply(Request req)
    {
        return createDynamicReply(req, StatusLine.createOKStatusLine());
    }

    public void setTimeReceived(long timeReceived)
    {
        this.timeReceived = timeReceived;
    }

    public long getTimeReceived()
    {
        return this.timeReceived;
    }

    /**
     * Create an empty dynamic reply
     * @param req
     * @return
     */
    public static Reply createDynamicReply(Request req, StatusLine statusLine)
    {
        if (HttpEngine.DEBUG)
        {
            logger.debug("Building dynamic reply");
        }
        Headers dynamicHeaders = new Headers();
        dynamicHeaders.add("content-type", "text/html");
        dynamicHeaders.add("content-length", "0");
        return new Reply(req, statusLine, dynamicHeaders);
    }

    /**
     * @return If it is worth parsing through the body part of the reply, default is false
     */
    public boolean getIsParseable()
    {
        return isParseable;
    }

    /**
     * Set the flag that determines if this is a parsable reply (e.g., html and css), default is false
     *
     * @param parseable Whether or not this reply is parseable.
     */
    public void setIsParseable(boolean parseable)
    {
        isParseable = parseable;
    }

    /**
     * Is the reply a success or not? For now just look at the StatusLine
     *
     * @return
     */
    @Override
    public boolean isSuccess()
    {
        if (this.getStatusLine()!=null)
        {
            int rspCode = this.getStatusLine().getResponseCode();
            return 200<=rspCode && rspCode<300;
        }
        return false;
    }

    /**
     * Set the stream for the body. If supported, calls to {@link #getBodyStream()}
     * will be available immediately upon processing the HttpReply.
     *
     * @param stream
     */
    public void setBodyStream(InputStream stream)
    {
        this.bodyStream = stream;
    }

    /**
     * Get the available body stream. If isParseWhileDownload() is false,
     * this will return what is available at the time invoked, which might be
     * nothing or a portion of the full stream. The best way to get the full
     * stream is to ensure alll parts of the body have arrived before invoking
     * this method, using {@link #isDownloadComplete()}.
     *
     * @return body stream
     */
    @Override
    public Reader getBodyStream()
    {
        assert this.bodyStream != null;
        String contentEncoding = headers.getFirstValue("content-encoding");
        InputStream decoderStream = getDecoderStream(contentEncoding, bodyStream);
        if (decoderStream != null)
        {
            bodyStream = decoderStream;
        }
        bodyStreamBytes = new HttpEventInputStream(bodyStream, this, request.getWindow().getTransactionState());
        bodyStream = bodyStreamBytes;

        //
        // Allow filtering at the data level
        //
        for (ByteFilter filter : this.byteFilters)
        {
            bodyStream = new FilteredByteStream(bodyStream, filter);
        }

        //
        // Allow character level filtering
        //
        Reader charReader = null;
        try
        {
            charReader = convertBytesToString(bodyStream);
        }
        catch (IOException e)
        {
            logger.error("Unable to perform character encoding", e);
            charReader = new InputStreamReader(bodyStream);
        }

        for (CharacterFilter filter : charFilters)
        {
            charReader = new FilteredCharacterReader(charReader, filter);
        }

        // Allow line filtering
        for (LineFilter filter : lineFilters)
        {
            try
            {
                charReader = new FilteredLineReader(charReader, filter);
            }
            catch (Exception e)
            {
                logger.error("Unable to add line filter", e);
            }
        }
        return charReader;
    }

    /**
     * Read until the full stream is read. When this method returns, the
     * body stream is completely read.
     *
     * @throws IOException
     */
    public void readStreamFully() throws IOException
    {
        Reader reader = getBodyStream();
        char[] buf = new char[1024];
        while (reader.read(buf) != -1)
        {
        }
    }

    /**
     * When the full body has been downloaded, invoke this method
     * so it can be used with getBody(), etc.
     */
    public void downloadComplete()
    {
        downloadCompletedSuccessfully = true;
    }

    /**
     * Indicate whether the current response can be used as a complete
     * body.
     *
     * @return true if the body can be considered complete
     */
    public boolean isDownloadComplete()
    {
        return downloadCompletedSuccessfully;
    }

    /**
     * Does this implementation support reading the body as a stream
     * and allow events to be filtered?
     */
    @Override
    public boolean isParseWhileDownload()
    {
        return this.bodyStream != null;
    }

    /**
     * If parse while download is enabled, line filters
     * can be specified by callers in order to have filtered
     * body content returned. When downloading and parsing
     * are not performed in parallel, changes made to these
     * filters will not have an effect.
     *
     * @return the list of line filters
     */
    public List<LineFilter> getLineFilters()
    {
        if (!isParseWhileDownload())
        {
            logger.warn("Parse while download is not enabled," +
                " but line filters were requested; they will not be used.");
        }
        return this.lineFilters;
    }

    /**
     * If parse while download is enabled, character filters
     * can be specified by callers in order to have filtered
     * body content returned. When downloading and parsing
     * are not performed in parallel, changes made to these
     * filters will not have an effect. The order in which
     * filters are applied is not guaranteed.
     *
     * @return the list of character filters
     */
    public List<CharacterFilter> getCharacterFilters()
    {
        if (!isParseWhileDownload())
        {
            logger.warn("Parse while download is not enabled," +
            " but character filters were requested; they will not be used.");
        }
        return this.charFilters;
    }

    /**
     * If parse while download is enabled, byte
     * filters can be specified by callers in order to have filtered
     * body content returned. When downloading and parsing
     * are not performed in parallel, changes made to these
     * filters will not have an effect. The order in which
     * filters are applied is not guaranteed.
     *
     * @return the list of byte filters
     */
    public List<ByteFilter> getByteFilters()
    {
        if (!isParseWhileDownload())
        {
            logger.warn("Parse while download is not enabled," +
                " but byte filters were requested; they will not be used.");
        }
        return this.byteFilters;
    }

    /**
     * Replace all occurrences of the provided String with the replacement
     * text.
     *
     * @param oldChar The character to replace. Must be non-null.
     * @param newChar The replacement text. Can be null, in which case
     * instances of oldChar will be removed.
     */
    public void addLineReplacement(String oldChar, String newChar)
    {
        getLineFilters().add(new LineReplaceFilter(oldChar, newChar));
    }

    /**
     * Replace all matches of the provided regular expressions
     * with the replacement text.
     *
     * @param regex The regular expression to replace. Must be non-null.
     * @param replacement The text to be used as the replacement.
     */
    public void addLineRegex(String regex, String replacement)
    {
        getLineFilters().add(new LineRegexFilter(regex, replacement));
    }

}
