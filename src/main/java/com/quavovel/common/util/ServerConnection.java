package com.quavovel.common.util;

import com.quavovel.common.Parameters;
import com.quavovel.common.include.Request;
import com.quavovel.common.include.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * The ServerConnection class opens a connection to the server and provides
 * interfaces to send a Request and receive a Response
 */
public class ServerConnection {
    static Logger logger = Logger.getLogger(ServerConnection.class.getName());
    static String httpProtocol = "https";
    
    static {
	// Encryption can be turned off through a system property,
	// e.g., -Dhttp.protocol=http
	String tmp = System.getProperty("http.protocol");
	// Only "http" or "https" (any case) replace the default; other values keep "https".
	if ((tmp != null) && (tmp.equalsIgnoreCase("http") || tmp.equalsIgnoreCase("https"))) {
	    httpProtocol = tmp;
	}
    }

    protected Socket projectSocket = null;
    protected InputStream is = null;
    protected OutputStream os = null;
    protected IOException ioe = null;
    protected NullPointerException npe = null;
    protected HttpConnConverter hcc = new HttpConnConverter();
    protected String server;
    protected int port;


    /**
     * ServerConnection constructor.
     *
     * @param loc String    Server location
     * @param portNum int   Server port number
     */
    public ServerConnection(String loc, int portNum) {
        server = loc;
        port = portNum;
    }

    /**
     * openConnection
     *
     * Opens a connection to the server specified in the class constructor and
     * returns true if successfull.
     *
     * @return boolean
     */
    private boolean openConnection() {
        try {
            logger.debug("Opening socket to " + server + ":" + port);

            if (httpProtocol.equals("https")) {
                SocketFactory socketFactory = SSLSocketFactory.
                        getDefault();
                projectSocket = socketFactory.createSocket();
                SSLParameters sslParams =
                        ((SSLSocket) projectSocket).getSSLParameters();
                // With "HTTPS" identification, the TLS handshake also checks the server
                // certificate against the host name, not just its chain.
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) projectSocket).setSSLParameters(sslParams);
                logger.warn("Created SSL Socket " + projectSocket);
            } else {
                projectSocket = new Socket();
                logger.warn("Created clear-text Socket " +
                                                 projectSocket);
            }//endif

            int timeout = 15 * 60 * 1000;  // This is a total of 15 minutes!
            try {
                // A missing or unparsable parameter keeps the default of 15 * 60 * 1000 = 900000
                // ms.
                timeout = Integer.parseInt(Parameters.getInstance().getParam(
                        "common.util.ServerConnectionTimeout",
                        "" + 15 * 60 * 1000));
            } catch (Throwable t) {
                logger.error("Serious error getting timeout from " +
                                 "tuneable params");
            }//endtry

            // Integer division, so 90000 ms is logged as 1 minute.
            logger.debug("Setting socket timeout to " + timeout / 1000 / 60 +
                             " minutes");
            projectSocket.connect(new InetSocketAddress(server, port),
                                 timeout);
            logger.info("Connected to appserver," +
                                             projectSocket);
            // The same value is used for the connect timeout and the read timeout. A blocked read
            // in getResponse fails with a SocketTimeoutException after it. Zero means wait forever
            // for both. A negative value makes connect throw, which lands in the generic catch and
            // returns false.
            projectSocket.setSoTimeout(timeout);

            return true;
        } catch (UnknownHostException uhe) {
            logger.fatal("Unknown host: " + uhe.getMessage());
        } catch (IOException ioexception) {
            logger.fatal("I/O Error opening connection to " +
                             "server: " + ioexception.getMessage());
            // Any failure while closing, including a null socket, is ignored so the method still
            // returns false.
            try {
                projectSocket.close();
            } catch (Throwable t) {
                ;
            }//endtry
        } catch (Exception e) {
            logger.fatal("Unknown Error: " + e.getMessage());

            try {
                projectSocket.close();
            } catch (Throwable t) {
                ;
            }//endtry
        }//endtry

        return false;
    }

    /**
     * issueRequest
     *
     * Issues a request to the intialized server.  If the request fails, an
     * IOException is thrown.
     *
     * @param request Request
     * @throws IOException
     */
    public void issueRequest(Request request) throws IOException {
        // Failures are not thrown here. They are stored in ioe or npe, and closeConnection throws
        // them once the socket is closed, so the caller still sees the original exception. On
        // success the socket stays open for getResponse, which must be called to close it.
        try {
            //open the connection
            if (!openConnection()) {
                logger.fatal("Failed to connect to " +
                                 "server.  Throwing an exception");
                throw new IOException("Failed to connect to " + server +
                                      ":" + port);
            }//endif

            logger.warn("Sending request " +
                             request.getClass().getName());

            logger.debug("Getting output stream.");
            os = projectSocket.getOutputStream();

            logger.debug("Getting input stream.");
            is = projectSocket.getInputStream();

            //wrap the Request in a TransportableOutputStream
            ByteArrayOutputStream myBAOS = new ByteArrayOutputStream();
            TransportableOutputStream out = new TransportableOutputStream(
                    myBAOS);

            //write the request which is now downsized into an xml tree
            out.writeTransportable(request);

            //send it off to the server
            hcc.sendPost(myBAOS, os);
        } catch (IOException e) {
            logger.warn("IOException communication with server.");
            ioe = e;
            closeConnection();
        } catch (NullPointerException e) {
            logger.warn("NullPointerException communication with "+
                             "server.");
            npe = e;
            closeConnection();
        } catch (Exception t) {
            // Anything else is wrapped with its cause, so callers only see IOException or
            // NullPointerException.
            ioe = new IOException("Failed to send post requet to " +
                                  server + ":" + port, t);
            logger.fatal(ioe.getMessage(), t);
            closeConnection();
        }//endtry 
    }


    /**
     * getResponse
     *
     * Waits for the server to provide a response.  Should only be called once
     * a request has been sent.  Will throw an IOException when the transaction
     * fails.  The returned object is always a Response.
     *
     * @throws IOException
     */
    public Response getResponse() throws IOException {
        // Call this once per request; it closes the connection in every case.
        Response response = null;
        TransportableInputStream in = null;

        try {
            logger.warn("Waiting for input");
            // Responses are derived from ITransportable so wrap ins in a 
            // TransportableInputStream.
            in = new TransportableInputStream(hcc.getMsgContentStream(is));

            //now wait for the response back
            Object responseObj = in.readTransportable();

            // A null or non-Response reply becomes an IOException. It is rethrown from the finally
            // block, so a normal return always carries a Response.
            if ((responseObj == null) || !(responseObj instanceof Response)) {
                throw new IOException("Error communicating with " +
                                      "server");
            }//endif

            response = (Response) responseObj;
        } catch (IOException e) {
            logger.warn("IOException communication with server.");
            ioe = e;
        } catch (NullPointerException e) {
            logger.warn("NullPointerException communication with "+
                             "server.");
            npe = e;
        } finally {
            // close the input stream which will terminate the connection
            if (in != null) {
                in.close();
            }//endif

            closeConnection();
        }//endtry 

        return response;
    }


    /**
     * closeConnection
     *
     * Closes the socket connection and input/output streams
     *
     * @throws IOException
     */
    private void closeConnection() throws IOException {
        if (is != null) {
            logger.warn("Closing input stream");

            // Close failures are only logged, so they cannot hide the pending exception thrown
            // below.
            try {
                is.close();
            } catch (IOException e) {
                logger.warn("Failed to close input stream");
            }//endtry
        }//endif

        if (os != null) {
            logger.warn("Closing output stream");

            try {
                os.close();
            } catch (IOException e) {
                logger.warn("Failed to close output stream");
            }//endtry
        }//endif

        if (projectSocket != null) {
            logger.warn("Closing socket");

            try {
                projectSocket.close();
            } catch (IOException e) {
                logger.warn("Failed to close socket");
            }//endtry
        }//endif

        // ioe wins over npe. Both are cleared before throwing, so a later call on this instance
        // does not rethrow a stale failure.
        if (ioe != null) {
            IOException pendingIoe = ioe;
            ioe = null;
            npe = null;
            throw pendingIoe;
        }//endif

        if (npe != null) {
            NullPointerException pendingNpe = npe;
            npe = null;
            throw pendingNpe;
        }//endif
    }
}
