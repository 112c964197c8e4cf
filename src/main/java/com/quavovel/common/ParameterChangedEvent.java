/*
 * Carries the name and new string value of one set parameter, plus the object that raised it, to a
 * ParameterChangedListener.
 */
package com.quavovel.common;

import java.util.EventObject;

public class ParameterChangedEvent extends EventObject {
    private String myName;
    private String myValue;

    public ParameterChangedEvent(String name, String value, Object source) {
        super(source);
        myName = name;
        myValue = value;
    }

    public String getName() {
        return myName;
    }

    public String getValue() {
        return myValue;
    }
}
