package org.mozilla.javascript;

/**
 * A wrapper that names its own result of the typeof operator.
 */
public interface Typeable {
	/**
	 * The string scripts get from typeof for this wrapper.
	 */
	String getType();
}
