package com.quavovel.http.auth;

import com.quavovel.common.modules.timer.Timer;
import com.quavovel.common.util.Utils;
import com.quavovel.http.HttpEngine;
import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.http.headers.Header;
import com.quavovel.http.headers.Headers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Class to generate the header for digest authentication based upon RFC 2617.
 *
 */

public class DigestAuthenticationMethod implements AuthenticationMethod {

    /* possible authentication headers */
    private static final String RESPONSE = "response";
    private static final String ALGORITHM = "algorithm";
    private static final String USERNAME = "username";
    private static final String REALM = "realm";
    private static final String NONCE = "nonce";
    private static final String URI = "uri";
    private static final String QOP = "qop";
    private static final String CNONCE = "cnonce";
    private static final String NC = "nc";
    private static final String OPAQUE = "opaque";

    protected static final Logger logger = Logger.getLogger(DigestAuthenticationMethod.class.getName());

    /**
     * Matches only name="quoted value" pairs; unquoted values are skipped, so algorithm keeps its
     * default unless it is quoted.
     */
    private static Pattern fieldContentPattern = Pattern.compile("\\w+\\s*=\\s*\"[^\"]+\"");

    /**
     * @param r the reply to authenticate against
     */
    @Override
    public boolean sendAuthentication(Reply r) {

        Reply oldReply;
        Request origRequest = r.getRequest();

        // Returns false only when the parent reply has status 399 and its auth code equals this
        // reply's status; any other case, including no parent, sends credentials.
        if (origRequest.getParentRequest() != null &&
            origRequest.getParentRequest().getReply().getStatusLine().getResponseCode() 
            == 399) {
            oldReply = origRequest.getParentRequest().getReply();
            int respCode = AuthenticationGenerator.authCodeFromHeaders(oldReply.getHeaders());
            if (respCode == r.getStatusLine().getResponseCode()) {
                return false;
            }
        }
        return true;
    }
    /**
     * Parse the digest challenge of the reply and store the resulting
     * authorization header in the credentials.
     *
     * @param reply the reply carrying the digest challenge
     * @param up the credentials to authenticate with
     */
    @Override
    public void generateAuthenticationHeader(Reply reply, UsernamePassword up) {

        Headers authHeaders = up.getAuthorizationHeaders();
        String realm = null;
        String nonce = null;
        String uri = reply.getRequest().getURI();
        //for secure proxy auth the URI is host:port
        if (reply.getRequest().isSecure() && 
           UsernamePassword.isProxyAuthDenied(reply))
        {
            // For a secure request through a proxy the digest uri is host:port, the target of the
            // CONNECT.
            uri = reply.getRequest().getHost() + ":" +reply.getRequest().getPort();
        }
        String qop = null;
        String opaque = null;
        String algorithm = "MD5";


        //get the rfc 2617 header
        String authHeader = UsernamePassword.isProxyAuthDenied(reply)?"proxy-authenticate":"www-authenticate";
        // The challenge header must be present and must start with the scheme name.
        String authInfo = reply.getHeaders().getFirstValue(authHeader).trim();

        // first space separates the scheme from the rest. We know we have digest because
        // this auth class was called, so advance 7 characters and trim out white space
        // between Digest and the first attribute.
        authInfo = authInfo.substring(7).trim();

        if (HttpEngine.DEBUG)
            logger.info("Auth Header: " + authInfo);

        Matcher m = fieldContentPattern.matcher(authInfo);
        while (m.find()) {
            String token = m.group();

            // Splits on the first '=' only, so a quoted value that contains '=' stays whole.
            int eq = token.indexOf("=");
            String name = token.substring(0, eq).trim();

            String value = Utils.stripQuotes(token.substring(eq + 1, token.length()).trim());

            if (HttpEngine.DEBUG)
                logger.info("Name: " + name + ", value=" + value);

            // Unknown names are ignored, and a repeated name keeps its last value.
            if (name.equals(NONCE)) {
                nonce = value;
            } else if (name.equals(REALM)) {
                realm = value;
            } else if (name.equals(QOP)) {
                qop = value;
            } else if (name.equals(ALGORITHM)) {
                algorithm = value;
            } else if (name.equals(OPAQUE)) {
                opaque = value;
            }
        }

        Header digestHeader = generateDigestHeader(
        up, nonce, uri, realm, qop, opaque, algorithm, reply);

        // set the authorization header
        authHeaders.replace(digestHeader.getName(), digestHeader.getValue());

        if (HttpEngine.DEBUG)
            logger.info("Computed auth header:\n" + authHeaders);

    }

    /**
     * Implements the required elements of RFC 2617 to determine the digest
     * authorized header to be returned - auth and null QOP only.
     */
    private static final Header generateDigestHeader(UsernamePassword up,
    String nonce,  String uri,  String realm,
    String qop,  String opaque,
    String algorithm, Reply reply) {

        //we set cnonce to be the md5 of something.

        String cnonce = Utils.computeMD5(
                Long.toString(Timer.currentTimeMillis()));
        // The cnonce is the MD5 of the current time in milliseconds, so two calls in the same
        // millisecond get the same cnonce.
        return generateDigestHeader(up, nonce, uri, realm,
        qop, cnonce, opaque, algorithm, reply);
    }


    /**
     * Builds the digest authorization header, including the optional opaque attribute.
     */
    private static final Header generateDigestHeader(UsernamePassword up,
    String nonce,  String uri,  String realm,
    String qop,  String cnonce, String opague,
    String algorithm, Reply reply) {

    //get the method based upon whether we are using a proxy
    String method = reply.getRequest().getMethod();
    // Must match the method used for the secure proxy uri above, or the server computes a
    // different A2.
    if (UsernamePassword.isProxyAuthDenied(reply) &&
        reply.getRequest().isSecure())
    {
        method = "CONNECT";
    }

    // A qop list such as "auth,auth-int" is reduced to "auth", so A2 never includes a body hash; a
    // qop without "auth" is used unchanged.
    if (qop != null &&  (qop.contains("auth") || qop.contains("auth-int")))
    {
        //assume auth for now - will need to change this if auth-int needs to be supported
        qop = "auth";
    }


    // Hashing is always MD5; the algorithm value is only echoed in the header.
    String A1 = up.getUsername() + ":" + realm + ":" + up.getPassword();
    String A2 = method.toString() + ":" + uri;
    String HA1 = Utils.computeMD5(A1);
    String HA2 = Utils.computeMD5(A2);
        String requestDigest = null;

        // With qop the response is MD5(HA1:nonce:nc:cnonce:qop:HA2); without it,
        // MD5(HA1:nonce:HA2).
        if (qop != null) {
            requestDigest = Utils.computeMD5(HA1 + ":" +
            nonce + ":" +
            //nc number in ascii - constant since we never reuse requests
            "00000001" + ":" +
            cnonce + ":" +  qop + ":" + HA2);
        } else {
            requestDigest = Utils.computeMD5(HA1 + ":" + nonce + ":" + HA2);
        }

    //now everything is done - construct the header
    StringBuilder auth = new StringBuilder ();

        auth.append("Digest ");
        addPair(auth,"username", up.getUsername());
        addPair(auth,"realm", realm);
        addPair(auth,"nonce", nonce);
    addPair(auth, "uri", uri);
    if (qop != null) {
        addPair(auth, "qop", qop);
        addPair(auth, "cnonce", cnonce);
        // Written unquoted, and it must equal the nc used in the digest above.
        auth.append("nc=00000001, ");
    }

    if (opague != null)
            addPair(auth, "opaque", opague);

    if (algorithm != null)
        addPair(auth, "algorithm", algorithm);

    // Every other pair ends in ", ", so response must stay last to avoid a trailing comma.
    addPair(auth, "response", requestDigest, false);

    String authHeader = UsernamePassword.isProxyAuthDenied(reply)?"Proxy-Authorization":"Authorization";
    return new Header(authHeader, auth.toString());

    }


    private static void addPair(StringBuilder sb, String key, String value) {
	addPair(sb, key, value, true);
    }
    /**
     * The value is quoted verbatim, so a null one appears as "null".
     */
    private static void addPair(StringBuilder sb, String key, String value,
                                boolean addComma){
	    sb.append(key);
	    sb.append("=\"");
        sb.append(value);
	    sb.append("\"");
	    if (addComma)
            sb.append(", ");
    }
}
