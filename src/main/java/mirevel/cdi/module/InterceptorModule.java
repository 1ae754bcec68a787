/*
 * Registers an "interceptors" list extension whose entries are InterceptorNode objects, then,
 * after configuration, gathers the class names from every node, loads each class through
 * InterceptorTransformer and registers it in one InterceptorRegistry. The registry is then set in
 * the Context prototype under InterceptorResolver, the key JavaTransactions looks up when it
 * builds interceptor subclasses, so this step must run before transaction classes load.
 */
package mirevel.cdi.module;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import mirevel.asm.ClassTransformerBuilder;
import mirevel.cdi.InterceptorResolver;
import mirevel.cdi.impl.InterceptorRegistry;
import mirevel.cdi.impl.InterceptorTransformer;
import mirevel.context.Context;
import mirevel.core.module.PluginLoader;
import mirevel.engine.context.Log;
import mirevel.extention.ExtentionPoints;
import mirevel.extention.ExtentionPoints.AfterConfigExtentionPoint;
import mirevel.extention.ExtentionPoints.DefineExtentionPoint;

public class InterceptorModule {

	@DefineExtentionPoint
	public void defineInterceptorsExtentionPoint(PluginLoader loader) {
		loader.defineListExtention("interceptors", InterceptorNode.class);
	}

	@AfterConfigExtentionPoint
	public void loadInterceptors(ExtentionPoints points, ClassLoader loader) {
		// The null check covers an absent extension; the set merges class names that repeat across
		// nodes.
		List<InterceptorNode> nodes = (List<InterceptorNode>) points.getExtention("interceptors");
		Set<String> classNames = Sets.newHashSet();
		if (nodes != null) {
			for (InterceptorNode node : nodes) {
				classNames.addAll(node.getClasses());
			}
		}
		ClassTransformerBuilder builder = new ClassTransformerBuilder(loader).transformer(InterceptorTransformer.class);
		InterceptorRegistry registry = new InterceptorRegistry();
		for (String className : classNames) {
			try {
				registry.regist(builder.build(className));
				Log.info("成功装载拦截器%s", className);
			} catch (IOException t) {
				Log.error(t, "装载拦截器%s失败!", className);
			}
		}

		Context.getPrototype().setInstance(InterceptorResolver.class, registry);
	}

}
