package org.mozilla.javascript;

import java.lang.reflect.Method;

/**
 * A Java method offered to scripts under a given name.
 */
public class GomezNativeJavaMethod extends NativeJavaMethod {

	private static final long serialVersionUID = 1L;

	public GomezNativeJavaMethod(Method method, String name) {
		super(method, name);
	}

	GomezNativeJavaMethod(MemberBox[] methods, String name) {
		super(methods, name);
	}
}
