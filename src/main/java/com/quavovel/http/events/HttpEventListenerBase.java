/*
 * Gives an empty body for every HttpEventListener callback, so a listener can extend it and
 * override only the stages it cares about. Some methods carry a public-API annotation; the others
 * are just as empty. Any callback left unoverridden does nothing when fired.
 */
package com.quavovel.http.events;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.http.data.HostData;
import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.data.RequestData;

public class HttpEventListenerBase implements HttpEventListener 
{

	@GomezPublicApi
	public void replyCreated(Reply reply) {};
	
	@GomezPublicApi
	public void replyReceived(Reply reply) {};

	@GomezPublicApi
	public void replyPreparsed(Reply reply) {};

	public void replyHandled(Reply reply) {};

	public void dnsResolved(String hostName, String ip, HostData hd, HttpConnectionData cd) {};

	public void contentReceived(RequestData data) {};

	public void firstByteReceived(RequestData cd) {};

	public void socketConnected(HttpConnectionData cd) {};

	@GomezPublicApi
	public void sendingRequest(Request req) {};

	@GomezPublicApi
	public void headersReceived(Reply rep) {};
	
}
