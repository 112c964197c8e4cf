/*
 * Implements basic authentication. sendAuthentication returns false when a parent request's reply
 * already carried the same code as this reply. generateAuthenticationHeader writes a Base64
 * username:password header into the credentials' own header set, then records the credentials
 * against the request URL.
 */
package com.quavovel.http.auth;

import com.quavovel.common.util.Base64;
import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.http.headers.Headers;

/**
 * Class to generate the header for basic authentication.
 * this simply is a base64 of username:password
 */

public class BasicAuthenticationMethod implements AuthenticationMethod {

    @Override
    public boolean sendAuthentication(Reply r) {
        Reply oldReply;
        Request origRequest = r.getRequest();

        // Only a parent whose reply had status 399 is examined. With no parent, or any other
        // parent status, the method returns true.
        if (origRequest.getParentRequest() != null &&
            origRequest.getParentRequest().getReply().getStatusLine().getResponseCode() == 399)
        {
            oldReply = origRequest.getParentRequest().getReply();
            int respCode = AuthenticationGenerator.authCodeFromHeaders(oldReply.getHeaders());
            // The code taken from the parent reply's headers is compared with this reply's status,
            // and a match returns false.
            if (respCode == r.getStatusLine().getResponseCode()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void generateAuthenticationHeader(Reply reply, UsernamePassword up) {
        Headers authHeaders = up.getAuthorizationHeaders();
        // A 407 reply takes the header name Proxy-Authorization. Any other status, for example
        // 401, takes Authorization.
        String authorizationHeader = UsernamePassword.isProxyAuthDenied(reply)?"Proxy-Authorization":"Authorization";
        authHeaders.replace(authorizationHeader, "Basic " + Base64.encode(up.getUsername() + ":" + up.getPassword()));

        Request origRequest = reply.getRequest();
        // Stores these credentials for this URL in the transaction sender's username/password
        // database.
        origRequest.getPageRequest().getTransactionSender().getUsernamePasswordDatabase().add(
                origRequest.getURL(), up);
    }
}
