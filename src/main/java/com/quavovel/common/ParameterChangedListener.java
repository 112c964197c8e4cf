/*
 * Callback that Parameters.setParam invokes before storing each value.
 */
package com.quavovel.common;

import java.util.EventListener;

public interface ParameterChangedListener extends EventListener {
    public void parameterChanged(ParameterChangedEvent ev);
}
