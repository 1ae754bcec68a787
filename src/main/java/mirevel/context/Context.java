package mirevel.context;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Instances by type; getInstance reads what was set on the prototype.
 */
public class Context {

	private static final Context prototype = new Context();

	private Map<Class<?>, Object> instances = Maps.newConcurrentMap();

	public static Context getPrototype() {
		return prototype;
	}

	public void setInstance(Class<?> type, Object instance) {
		instances.put(type, instance);
	}

	public static Object getInstance(Class<?> type) {
		return prototype.instances.get(type);
	}
}
