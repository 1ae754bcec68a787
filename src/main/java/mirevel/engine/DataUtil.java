/*
 * Stores and reads named values in Etf as strings for the accessors that DataTransformer
 * generates; TYPE and the two Method constants describe set and get for that bytecode.
 */
package mirevel.engine;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class DataUtil {
	public static final Type TYPE = Type.getType(DataUtil.class);
	public static final Method set$Method = Method.getMethod("void set (String, Object)");

	/**
	 * value must not be null, since its toString result becomes the stored string.
	 */
	public static void set(String name, Object value) {
		setChildValue(name, toStringValue(value));
	}

	public static void setChildValue(String name, String value) {
		Etf.setChildValue(name, value);
		if (Log.isInfoEnabled())
			Log.info(String.format("执行 Set name=[%s]  value=[%s] ", name, value));
	}

	public static final Method get$Method = Method.getMethod("Object get (String, Class)");

	/**
	 * A primitive type gets the stored string parsed, so int.class with "42" yields Integer 42 for
	 * the generated getter to unbox; any other type receives the raw string.
	 */
	public static Object get(String name, Class type) {
		String stringValue = Etf.getChildValue(name);
		if (type.isPrimitive()) {
			return convertValue(stringValue, type);
		}
		return stringValue;
	}

	private static Object convertValue(String stringValue, Class type) {
		if (type == Integer.TYPE) {
			return Integer.parseInt(stringValue);
		}
		if (type == Long.TYPE) {
			return Long.parseLong(stringValue);
		}
		if (type == Byte.TYPE) {
			return Byte.parseByte(stringValue);
		}
		// Takes the first character, so an empty string throws.
		if (type == Character.TYPE) {
			return stringValue.charAt(0);
		}
		if (type == Short.TYPE) {
			return Short.parseShort(stringValue);
		}
		if (type == Float.TYPE) {
			return Float.parseFloat(stringValue);
		}
		if (type == Double.TYPE) {
			return Double.parseDouble(stringValue);
		}
		if (type == Boolean.TYPE) {
			return Boolean.parseBoolean(stringValue);
		}
		return null;
	}

	static String toStringValue(Object value) {
		return value.toString();
	}
}
