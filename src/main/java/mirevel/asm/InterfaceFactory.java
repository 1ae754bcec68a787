package mirevel.asm;

import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.xtext.xbase.lib.Functions.Function0;

/**
 * Makes instances of interfaces that call a method on a target. Its classes live in a loader of
 * its own, so another factory can define the same class names again.
 */
public class InterfaceFactory {

	public final ClassLoader loader;

	private Function0<String> names;

	private Map<Class<?>, ContextBytecodeFactory> factories = Maps.newHashMap();

	public InterfaceFactory(ClassLoader parent, Function0<String> names) {
		this.loader = new ClassLoader(parent) {
		};
		this.names = names;
	}

	public void addBytecodeFactory(Class<?> iface, ContextBytecodeFactory factory) {
		factories.put(iface, factory);
	}

	public Object createInstance(Class<?> iface, Method m, Object target) throws Exception {
		byte[] bytes = factories.get(iface).dump(names.apply(), m);
		return BytecodeDump.defineClass(loader, bytes).getConstructor(Object.class).newInstance(target);
	}
}
