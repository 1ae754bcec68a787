package mirevel.extention;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

/**
 * The nodes that the plug-in loader built from the config, by list extension name.
 */
public class ExtentionPoints {

	/**
	 * Marks a module method that defines extensions; it runs before the config is read.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface DefineExtentionPoint {
	}

	/**
	 * Marks a module method that runs once the extensions are built from the config.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface AfterConfigExtentionPoint {
	}

	private Map<String, List<?>> extentions;

	public ExtentionPoints(Map<String, List<?>> extentions) {
		this.extentions = extentions;
	}

	/**
	 * Null when no extension of that name is defined.
	 */
	public List<?> getExtention(String name) {
		return extentions.get(name);
	}
}
