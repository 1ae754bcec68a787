package mirevel.asm;

import com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BytecodeDump {

	/**
	 * Defines the class in that very loader, so classes resolved later through it or its children
	 * get this one. Needs java.lang opened to this module.
	 */
	public static Class<?> defineClass(ClassLoader loader, byte[] bytes) {
		try {
			Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
			define.setAccessible(true);
			return (Class<?>) define.invoke(loader, null, bytes, 0, bytes.length);
		} catch (InvocationTargetException e) {
			throw Throwables.propagate(e.getCause());
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}
}
