package com.quavovel.http.auth;

import com.quavovel.common.GomezProperties;
import com.quavovel.http.Reply;
import com.quavovel.http.headers.Headers;

import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * Generate the authentication header based on the type supplied from the
 * reply headers and the UsernamePassword object stored into the PageRequest
 *
 */

public class AuthenticationGenerator {

    protected static final Logger logger = Logger.getLogger(AuthenticationGenerator.class.getName());

    private static final AuthenticationMethod BASIC_AUTH = new BasicAuthenticationMethod();
    private static final AuthenticationMethod DIGEST_AUTH = new DigestAuthenticationMethod();
    private static final AuthenticationMethod NTLM_AUTH = new NTLMAuthenticationMethod();

    /**
     *
     * @param reply the reply carrying the authentication challenge
     * @return the credentials holding the authorization headers to add to the request, or null
     */
    public static UsernamePassword generateAuthenticationHeader(Reply reply)
    {
        UsernamePassword up = UsernamePassword.getUsernamePassword(reply);

        UsernamePassword origUp = reply.getRequest().getUsernamePassword();

        if (up != null && origUp != null)
            up.getAuthorizationHeaders().addAll(origUp.getAuthorizationHeaders());

        if (up != null) {
            AuthenticationMethod authMethod = null;
            //the challenge header depends on whether the proxy or the server denied access
            String authHeader = UsernamePassword.isProxyAuthDenied(reply) ? "proxy-authenticate" : "www-authenticate";
            List<String> authProviders = reply.getHeaders().getAllValues(authHeader);

            if (authProviders.size() == 0) {
                logger.error("Unable to authenticate: no authentication header found");
                return null;
            }

            boolean foundValid = false;
            for (String authInfo : authProviders) {
                authInfo = authInfo.trim();
                String lowerAuth = authInfo.toLowerCase();

                if (lowerAuth.startsWith("digest") && !GomezProperties.exists("gomez.auth.no_digest")) {
                    authMethod = DIGEST_AUTH;

                } else if ((lowerAuth.startsWith("negotiate") || lowerAuth.startsWith("ntlm"))
                        && !GomezProperties.exists("gomez.auth.no_ntlm")) {

                    authMethod = NTLM_AUTH;

                } else if (lowerAuth.startsWith("basic") && !GomezProperties.exists("gomez.auth.no_basic")) {
                    authMethod = BASIC_AUTH;
                } else {
                    logger.error("Unable to find a suitable authentication scheme");
                }

                if (authMethod != null && authMethod.sendAuthentication(reply))
                {
                    authMethod.generateAuthenticationHeader(reply, up);
                    foundValid = true;
                    break;
                }
            }

            if (!foundValid) {
                logger.error("Unable to authenticate");
                up = null;
            }

            return up;
        }

        return up;
    }

    public static int authCodeFromHeaders(Headers headers)
    {
        // should only have a single www-authenticate header but this
        // should still work
        if (headers.contains("proxy-authenticate")) {
            return 407;
        } else if (headers.contains("www-authenticate")) {
            return 401;
        } else {
            logger.error("Failed to map auth header to response code, returning -1");
            return -1;
        }
    }
}
