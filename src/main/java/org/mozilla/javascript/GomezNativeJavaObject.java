package org.mozilla.javascript;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Java object seen by scripts. Methods marked {@link NOJS} are hidden (the
 * whole name, or only the marked overloads), and a getter marked
 * {@link JSUNDEF} gives undefined instead of null.
 */
public class GomezNativeJavaObject extends NativeJavaObject {

	private static final long serialVersionUID = 1L;

	/**
	 * This is shared by all instances and keyed by the runtime class. Two threads may both build
	 * the same shape, and either result may stay.
	 */
	private static final Map<Class<?>, Members> membersByClass = new ConcurrentHashMap<Class<?>, Members>();

	/**
	 * The script-visible shape of one class.
	 */
	private static class Members {
		// names scripts must not read or call
		final Set<String> hidden = new HashSet<String>();
		// bean properties whose setters are hidden
		final Set<String> readOnly = new HashSet<String>();
		// overloaded names of which some overloads are hidden: the visible ones
		final Map<String, Method[]> partial = new HashMap<String, Method[]>();
		// bean properties read as undefined when null
		final Set<String> undef = new HashSet<String>();
	}

	/**
	 * When false the object is not one of the project's parser classes,
	 * which alone carry the annotations; it is then offered as it is.
	 */
	private final boolean annotated;

	public GomezNativeJavaObject(Scriptable scope, Object javaObject, boolean parserObject) {
		super(scope, javaObject, null, false);
		this.annotated = parserObject;
	}

	private Members shape() {
		// The object has no shape when it is unannotated or wraps null; Rhino's plain behaviour
		// then applies.
		if (!annotated || javaObject == null) {
			return null;
		}
		Class<?> type = javaObject.getClass();
		Members m = membersByClass.get(type);
		if (m == null) {
			m = reflect(type);
			membersByClass.put(type, m);
		}
		return m;
	}

	private static Members reflect(Class<?> type) {
		Members m = new Members();
		Map<String, List<Method>> byName = new HashMap<String, List<Method>>();
		for (Method method : type.getMethods()) {
			List<Method> l = byName.get(method.getName());
			if (l == null) {
				l = new ArrayList<Method>();
				byName.put(method.getName(), l);
			}
			l.add(method);
		}
		for (Map.Entry<String, List<Method>> e : byName.entrySet()) {
			List<Method> visible = new ArrayList<Method>();
			for (Method method : e.getValue()) {
				if (!isAnnotated(method, NOJS.class)) {
					visible.add(method);
				}
			}
			// When every overload is marked, the name is hidden. When only some are, the unmarked
			// ones are kept for getMember.
			if (visible.isEmpty()) {
				m.hidden.add(e.getKey());
			} else if (visible.size() < e.getValue().size()) {
				m.partial.put(e.getKey(), visible.toArray(new Method[visible.size()]));
			}
		}
		for (Method method : type.getMethods()) {
			String bean = beanName(method);
			// A method whose own name equals the bean name wins, so the property handling here is
			// skipped for it.
			if (bean == null || byName.containsKey(bean)) {
				continue;
			}
			boolean setter = method.getName().startsWith("set");
			if (isAnnotated(method, NOJS.class)) {
				(setter ? m.readOnly : m.hidden).add(bean);
			}
			if (!setter && isAnnotated(method, JSUNDEF.class)) {
				m.undef.add(bean);
			}
		}
		return m;
	}

	/**
	 * The bean property a getter or setter stands for, as Rhino names it.
	 */
	private static String beanName(Method method) {
		String name = method.getName();
		int n = method.getParameterTypes().length;
		int pre;
		if (name.startsWith("get") && n == 0 || name.startsWith("set") && n == 1) {
			pre = 3;
		} else if (name.startsWith("is") && n == 0) {
			pre = 2;
		} else {
			return null;
		}
		// For example, getTitle gives "title", getURL gives "URL", getX gives "x" and isOpen gives
		// "open". "get" alone and "getter" give null.
		if (name.length() == pre || !Character.isUpperCase(name.charAt(pre))) {
			return null;
		}
		if (name.length() == pre + 1 || !Character.isUpperCase(name.charAt(pre + 1))) {
			return Character.toLowerCase(name.charAt(pre)) + name.substring(pre + 1);
		}
		return name.substring(pre);
	}

	/**
	 * Whether the method, or one it overrides or implements, carries the annotation.
	 */
	private static boolean isAnnotated(Method method, Class<? extends java.lang.annotation.Annotation> a) {
		return isAnnotated(method.getDeclaringClass(), method, a, new HashSet<Class<?>>());
	}

	private static boolean isAnnotated(Class<?> c, Method method, Class<? extends java.lang.annotation.Annotation> a,
			Set<Class<?>> seen) {
		// seen stops an interface reached along several paths from being searched again.
		if (c == null || !seen.add(c)) {
			return false;
		}
		try {
			// Only a declaration with the same parameter types counts, so the annotation on any
			// one overridden or implemented declaration is enough.
			if (c.getDeclaredMethod(method.getName(), method.getParameterTypes()).isAnnotationPresent(a)) {
				return true;
			}
		} catch (NoSuchMethodException e) {
			// not declared here
		}
		for (Class<?> i : c.getInterfaces()) {
			if (isAnnotated(i, method, a, seen)) {
				return true;
			}
		}
		return isAnnotated(c.getSuperclass(), method, a, seen);
	}

	@Override
	public boolean has(String name, Scriptable start) {
		Members m = shape();
		if (m != null && m.hidden.contains(name)) {
			return false;
		}
		return super.has(name, start);
	}

	/**
	 * A Java member; else a property a script set on the object (kept by its
	 * prototype, see put), which comes before any fallback of the wrappers.
	 */
	@Override
	public Object get(String name, Scriptable start) {
		Object result = getMember(name, start);
		// Java members win over a property that a script stored on the prototype.
		if (result == NOT_FOUND && prototype != null && prototype.has(name, prototype)) {
			return prototype.get(name, prototype);
		}
		return result;
	}

	private Object getMember(String name, Scriptable start) {
		Members m = shape();
		if (m == null) {
			return super.get(name, start);
		}
		if (m.hidden.contains(name)) {
			return NOT_FOUND;
		}
		Method[] visible = m.partial.get(name);
		// A new function is built on every read, so two reads of the name are not the same object.
		if (visible != null && members.has(name, false)) {
			MemberBox[] boxes = new MemberBox[visible.length];
			for (int i = 0; i < visible.length; i++) {
				boxes[i] = new MemberBox(visible[i]);
			}
			NativeJavaMethod f = new GomezNativeJavaMethod(boxes, name);
			ScriptRuntime.setFunctionProtoAndParent(f, this);
			return f;
		}
		Object result = super.get(name, start);
		// Only null becomes undefined; other values pass through unchanged.
		if (result == null && m.undef.contains(name)) {
			return Undefined.instance;
		}
		return result;
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		Members m = shape();
		if (m != null && (m.hidden.contains(name) || m.readOnly.contains(name))) {
			// the hidden member stays untouched: the value, if kept, is a plain script property
			if (prototype != null) {
				prototype.put(name, prototype, value);
			}
			return;
		}
		super.put(name, start, value);
	}

	@Override
	public Object[] getIds() {
		Members m = shape();
		Object[] ids = super.getIds();
		if (m == null) {
			return ids;
		}
		List<Object> visible = new ArrayList<Object>();
		for (Object id : ids) {
			// Only hidden names are removed from the list; read-only and partly hidden names stay
			// listed.
			if (!m.hidden.contains(id)) {
				visible.add(id);
			}
		}
		return visible.toArray();
	}
}
