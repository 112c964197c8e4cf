package com.quavovel.common.state;

import com.quavovel.common.include.ITransportable;

/**
 * A piece of the peer's state that can be written to and read back from XML.
 */
public interface State extends ITransportable {
}
