package com.quavovel.parser.dom.events;

/**
 * Simple marker event class to indicate the occurrence of the "DOM ready" point during parsing
 *
 */
public class DomReadyEvent implements Event {

}
