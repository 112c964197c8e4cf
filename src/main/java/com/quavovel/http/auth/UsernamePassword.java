/*
 * Holds a username and password together with a set of authorization headers built from them, and
 * picks the credentials that answer a given reply. getUsernamePassword uses the status code to
 * choose between the proxy manager's credentials and the page request's credentials, then returns
 * a clone. A scheme such as basic authentication then writes its header into that copy's header
 * set.
 */
package com.quavovel.http.auth;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Reply;
import com.quavovel.http.headers.Headers;
import com.quavovel.http.proxy.ProxyManager;

import org.apache.log4j.Logger;

public class UsernamePassword implements Cloneable
{
    protected static final Logger logger = Logger.getLogger(UsernamePassword.class.getName());

    private String username;
    private String password;
    /**
     * Filled by an authentication method; clone gives each copy its own header object.
     */
    private Headers authHeaders = new Headers();

    public UsernamePassword(String username, String password)
        throws NullPointerException
    {
        // A null username or password is rejected with IllegalArgumentException, not the declared
        // NullPointerException.
        if (username == null || password == null) {
            throw new IllegalArgumentException();
        }

        this.username = username;
        this.password = password;
    }

    @GomezPublicApi
    public String getUsername()
    {
        return this.username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    @GomezPublicApi
    public String getPassword()
    {
        return this.password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public Headers getAuthorizationHeaders()
    {
        return authHeaders;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        UsernamePassword obj = (UsernamePassword)super.clone();
        // Without this line, the clone and the original would share one Headers instance.
        obj.authHeaders = (Headers) this.authHeaders.clone();
        return obj;
    }

    @Override
    public String toString()
    {
        return username + ":" + password;
    }

    public static boolean isProxyAuthDenied(Reply reply)
    {
        // Status 407 marks a proxy denial. Callers use this to choose proxy credentials and the
        // Proxy-Authorization header name.
        return reply.getStatusLine().getResponseCode() == 407;
    }

    public static UsernamePassword getUsernamePassword(Reply reply)
    {

        UsernamePassword up = null;

        try {
            PageRequest pr = reply.getRequest().getPageRequest();
            // proxy credentials for a proxy denial, page credentials otherwise
            up =
                isProxyAuthDenied(reply) ? 
                ProxyManager.getInstance().getUsernamePassword() : pr.getUsernamePassword();

            // Either source may give null, and then null is returned without cloning.
            if (up != null)
                up = (UsernamePassword) up.clone();
        } catch (CloneNotSupportedException e) {
            // This class supports cloning, so this branch is not expected to run.
            assert(false);
        }
        return up;
    }

}
