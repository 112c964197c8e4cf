/*
 * Supplies an HttpObserver whose observe ignores every reply and event.
 */
package com.quavovel.http;

class DummyHttpObserver implements HttpObserver
{
    public void observe(HttpReply reply, Event event) {}
}
