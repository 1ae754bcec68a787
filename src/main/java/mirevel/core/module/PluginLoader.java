/*
 * During the first phase, modules register list extensions by name and node class through
 * defineListExtention. load then turns each matching child element of the root into a node and
 * stores the lists in the map that the shared ExtentionPoints reads. The later phases see them
 * there.
 */
package mirevel.core.module;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import mirevel.annotations.AfterConfig;
import mirevel.annotations.Tag;
import mirevel.core.Stage;
import mirevel.extention.ExtentionPoints;
import mirevel.extention.ExtentionPoints.AfterConfigExtentionPoint;
import mirevel.extention.ExtentionPoints.DefineExtentionPoint;
import mirevel.util.ResourceLocator;

/**
 * Runs the modules over the config: their @DefineExtentionPoint methods, then the building of the
 * list extensions, then their @AfterConfigExtentionPoint and last their @AfterConfig methods. A
 * module method's arguments are picked by their types.
 */
public class PluginLoader {

	private List<?> modules;
	private Element root;
	/**
	 * Linked, so lists are built in definition order; defining a name twice keeps its first place
	 * but takes the newer node class.
	 */
	private Map<String, Class<?>> listExtentions = Maps.newLinkedHashMap();
	/**
	 * Filled only during load, and ExtentionPoints wraps this same map, so its lists appear only
	 * after building.
	 */
	private Map<String, List<?>> extentions = Maps.newHashMap();
	private List<Object> arguments;

	public PluginLoader(List<?> modules, Element root, ClassLoader loader, ResourceLocator locator, Stage stage) {
		this.modules = modules;
		this.root = root;
		// Candidates in priority order: for each parameter type the first instance wins, so an
		// Object parameter gets this loader. None may be null, since ImmutableList rejects nulls.
		this.arguments = ImmutableList.of(this, new ExtentionPoints(extentions), root, loader, locator, stage);
	}

	public void defineListExtention(String name, Class<?> nodeClass) {
		listExtentions.put(name, nodeClass);
	}

	public void load() throws Exception {
		invokeModules(DefineExtentionPoint.class);
		for (Map.Entry<String, Class<?>> extention : listExtentions.entrySet()) {
			List<Object> nodes = Lists.newArrayList();
			for (Element element : root.elements(extention.getKey())) {
				// Only direct children of the root whose name equals the extension name count,
				// each making one node.
				nodes.add(createNode(extention.getValue(), element));
			}
			extentions.put(extention.getKey(), nodes);
		}
		invokeModules(AfterConfigExtentionPoint.class);
		invokeModules(AfterConfig.class);
	}

	/**
	 * Each child element is handed, as its trimmed text, to the node's method tagged with its name.
	 */
	private Object createNode(Class<?> nodeClass, Element element) throws Exception {
		// nodeClass needs an accessible no-argument constructor.
		Object node = nodeClass.newInstance();
		for (Element child : element.elements()) {
			for (Method m : nodeClass.getMethods()) {
				Tag tag = m.getAnnotation(Tag.class);
				// Every public method with a matching tag, inherited ones included, receives the
				// text and must take one String; a child with no matching method is ignored.
				if (tag != null && tag.value().equals(child.getName())) {
					m.invoke(node, child.getTextTrim());
				}
			}
		}
		return node;
	}

	private void invokeModules(Class<? extends Annotation> marker) throws Exception {
		for (Object module : modules) {
			for (Method m : module.getClass().getMethods()) {
				if (m.isAnnotationPresent(marker)) {
					List<Object> args = Lists.newArrayList();
					for (Class<?> type : m.getParameterTypes()) {
						// Iterables.find throws NoSuchElementException when no candidate fits,
						// e.g. a parameter of type Integer.
						args.add(Iterables.find(arguments, Predicates.instanceOf(type)));
					}
					// Modules run in list order, but their methods in getMethods order, which Java
					// leaves unspecified.
					m.invoke(module, args.toArray());
				}
			}
		}
	}
}
