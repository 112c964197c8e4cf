package com.quavovel.http;

import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.manager.TransactionState;

import javax.net.ssl.SSLException;

/**
 * Creates a processor chain based on the protocol, proxy use and the
 * transaction's settings.
 *
 * 
 */
public class ChainFactory {

  public static NetworkProcessor make(TransactionState state, String protocol, boolean usingProxy, HttpConnectionData connData) throws SSLException {
    // Create a new processor chain and add the processors to it by hand.
    if (protocol.equals("test")) {
      // The "test" protocol gets a stand-alone processor with no socket behind it.
      return new TestProcessor();
    }
    else {
      NetworkProcessor chain = new SocketProcessor( state, connData );
      // For https over a proxy, no SSL layer is added here and the chain stays a plain socket.
      if (protocol.equals("https") && !usingProxy) {     
        chain = addSSLToChain(chain, state, connData);
      }
      return chain;  
    }
  }
    
  /**
   * Use at your own risk, the if statement below should switch on 
   * whether we should use the Java SSL socket instead of our 
   * own socket based SSL. 
   */
  public static NetworkProcessor addSSLToChain(NetworkProcessor chain,
      TransactionState state, HttpConnectionData connData) throws SSLException {
    String pkcs12Cert = state.getSetting(
        "http://www.gomez.com/settings/cert_pkcs12_bundle");
    String pkcs12Ps = state.getSetting(
        "http://www.gomez.com/settings/cert_passphrase");
    if (!state.hasCapability(
        "http://www.gomez.com/capabilities/use_ssl_socket")) {
      NetworkProcessor start = chain;
      // Our SSL processor
      NetworkProcessor current = chain;
      NetworkProcessor previous = null;
      // Walks to the SocketProcessor so the SSL processor can sit directly in front of it, with
      // the socket as its next. A chain without a socket throws.
      while (!(current instanceof SocketProcessor)) {
        previous = current;
        current = current.getNext();
        if (current == null) {
          throw new SSLException("Unable to add SSL NetworkProcessor to chain");
        }
      }
      NetworkProcessor ssl = null;
      try {
        ssl = new SSLProcessor( state, connData,
                pkcs12Cert, pkcs12Ps, current);
      } 
      catch (Exception ex) {
        throw new SSLException("Unable to create SSL Processor", ex.fillInStackTrace());
      } 
      if (previous != null) {
        previous.updateNext(ssl);
      } else {
        // The socket was the head, so the SSL processor becomes the new head. Callers must use the
        // returned chain.
        start = ssl;
      }
      return start;
    } 
    else {
      try {
        // This branch requires the chain to start with the SocketProcessor itself, since the head
        // is cast directly.
        SocketProcessor sp = (SocketProcessor) chain;
        sp.addSSL(connData.getHostData().getHostName(), connData.getPort(), pkcs12Cert, pkcs12Ps);
      } 
      catch (Exception ex) {
        throw new SSLException("Unable to create SSL Processor", ex.fillInStackTrace());
      }
      return chain;
    }
  }

}
