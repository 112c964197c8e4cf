/*
 * Callbacks fired at stages of an HTTP exchange: DNS resolution, socket connection, request
 * sending, first byte, headers, content, and the reply's creation, receipt, preparse and handling.
 * HttpEventListenerStore delivers each one through a matching Event class.
 */
package com.quavovel.http.events;

import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.http.data.HostData;
import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.data.RequestData;

public interface HttpEventListener extends EventListener
{
	void replyCreated(Reply reply);
	
	void replyReceived(Reply reply);

	void replyPreparsed(Reply reply);

	void replyHandled(Reply reply);

	void dnsResolved(String hostName, String ip, HostData hd, HttpConnectionData cd);

	void contentReceived(RequestData data);

	void firstByteReceived(RequestData cd);

	void socketConnected(HttpConnectionData cd);

	void sendingRequest(Request req);

	void headersReceived(Reply rep);

}
