package com.quavovel.http.auth;

import com.quavovel.http.Reply;
import com.quavovel.http.headers.Headers;

import java.io.IOException;
import java.net.InetAddress;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.log4j.Logger;

/**
 * Class to generate the header for NTLM (and NTLM over Negotiate)
 * authentication: a bare challenge is answered with a Type 1 message, the
 * server's Type 2 challenge with a Type 3 message. The handshake runs on one
 * kept-alive connection.
 */
public class NTLMAuthenticationMethod implements AuthenticationMethod {

    protected static final Logger logger = Logger.getLogger(NTLMAuthenticationMethod.class.getName());

    @Override
    public boolean sendAuthentication(Reply r) {
        String[] challenge = getChallenge(r);
        if (challenge == null) {
            return false;
        }
        // which NTLM message did the denied request carry?
        int sent = sentMessageType(r);
        if (challenge[1] == null) {
            // bare challenge: start the handshake, unless it was already started or finished
            return sent == 0;
        }
        // a Type 2 challenge answers our Type 1
        return sent == 1;
    }

    @Override
    public void generateAuthenticationHeader(Reply reply, UsernamePassword up) {
        String[] challenge = getChallenge(reply);
        String user = up.getUsername();
        String domain = "";
        int sep = user.indexOf('\\');
        if (sep != -1) {
            domain = user.substring(0, sep);
            user = user.substring(sep + 1);
        }
        String workstation = getWorkstation();

        byte[] message;
        if (challenge[1] == null) {
            message = new Type1Message(Type1Message.getDefaultFlags(), domain, workstation).toByteArray();
        } else {
            try {
                Type2Message type2 = new Type2Message(Base64.decode(challenge[1]));
                message = new Type3Message(type2, up.getPassword(), domain, user, workstation,
                        Type3Message.getDefaultFlags(type2)).toByteArray();
            } catch (Exception ex) {
                logger.error("Invalid NTLM challenge: " + challenge[1], ex);
                return;
            }
        }

        String authorizationHeader = UsernamePassword.isProxyAuthDenied(reply) ? "Proxy-Authorization" : "Authorization";
        up.getAuthorizationHeaders().replace(authorizationHeader, challenge[0] + " " + Base64.encode(message));
    }

    /**
     * The scheme (NTLM or Negotiate) and the token, if any, of the reply's
     * NTLM challenge; null if there is none.
     */
    private static String[] getChallenge(Reply reply) {
        String authHeader = UsernamePassword.isProxyAuthDenied(reply) ? "proxy-authenticate" : "www-authenticate";
        for (String value : reply.getHeaders().getAllValues(authHeader)) {
            value = value.trim();
            String lower = value.toLowerCase();
            if (lower.startsWith("ntlm") || lower.startsWith("negotiate")) {
                int space = value.indexOf(' ');
                String token = (space == -1) ? null : value.substring(space + 1).trim();
                return new String[] {
                        space == -1 ? value : value.substring(0, space), (token == null || token.length() == 0) ? null : token };
            }
        }
        return null;
    }

    /**
     * The type (1 or 3) of the NTLM message the request of the reply sent, 0 if none.
     */
    private static int sentMessageType(Reply reply) {
        Headers headers = reply.getRequest().getHeaders();
        String header = UsernamePassword.isProxyAuthDenied(reply) ? "Proxy-Authorization" : "Authorization";
        String value = (headers != null) ? headers.getFirstValue(header) : null;
        if (value == null || value.indexOf(' ') == -1) {
            return 0;
        }
        try {
            byte[] msg = Base64.decode(value.substring(value.indexOf(' ') + 1).trim());
            return (msg.length > 8 && new String(msg, 0, 7, "US-ASCII").equals("NTLMSSP")) ? msg[8] : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String getWorkstation() {
        try {
            return InetAddress.getLocalHost().getHostName().toUpperCase();
        } catch (IOException ex) {
            return "";
        }
    }
}
