package com.quavovel.parser.css.behaviors;

/**
 * An IE default behavior (CSS behavior:url(#default#name)). Its public
 * methods and properties are added to the script object of the element it
 * is attached to.
 */
public abstract class Behavior {
}
