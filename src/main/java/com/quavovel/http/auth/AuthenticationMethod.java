/*
 * Contract for an authentication scheme: whether to answer a reply, and how to build its
 * credential header.
 */
package com.quavovel.http.auth;

import com.quavovel.http.Reply;

public interface AuthenticationMethod {

    public boolean sendAuthentication(Reply reply);

    public void generateAuthenticationHeader(Reply reply, UsernamePassword up); 
   
}
