/*
 * An event object that delivers itself to whatever listener is passed in.
 */
package com.quavovel.http.events;

public interface Event 
{
	void fireEvent(EventListener el);
}
