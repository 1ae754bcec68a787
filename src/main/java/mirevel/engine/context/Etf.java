/*
 * Each thread gets its own insertion-ordered map on first use. Main.run clears it before each
 * line, fills the inputs and prints it after the run, and code such as LogInterceptor adds values
 * in between.
 */
package mirevel.engine.context;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The named string values of the transaction running on this thread.
 */
public class Etf {

	private static final ThreadLocal<Map<String, String>> children = new ThreadLocal<Map<String, String>>() {
		@Override
		protected Map<String, String> initialValue() {
			return Maps.newLinkedHashMap();
		}
	};

	/**
	 * The thread's live map, not a copy; Main clears it through this.
	 */
	public static Map<String, String> getChildren() {
		return children.get();
	}

	public static void setChildValue(String name, String value) {
		children.get().put(name, value);
	}

	public static String getChildValue(String name) {
		return children.get().get(name);
	}
}
