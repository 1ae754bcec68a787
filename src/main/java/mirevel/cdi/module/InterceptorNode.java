/*
 * Collects the text of each "class" child element into a set of interceptor class names, so
 * repeated names collapse to one entry.
 */
package mirevel.cdi.module;

import com.google.common.collect.Sets;

import java.util.Set;

import mirevel.annotations.Tag;
import mirevel.annotations.Text;

public class InterceptorNode {

	private Set<String> classes = Sets.newHashSet();

	public Set<String> getClasses() {
		return classes;
	}

	@Tag("class")
	public void addClass(@Text String className) throws ClassNotFoundException {
		classes.add(className);
	}

}
