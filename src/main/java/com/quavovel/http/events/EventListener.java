package com.quavovel.http.events;

// Marker interface for all event listeners kept in an EventListenerStore
public interface EventListener
{
}
