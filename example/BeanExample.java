/*
 * Builds a Bean by hand through BeanManagerExtensions, calling the producer, then each injector,
 * then the post-constructor, with every reference answered from a fixed map keyed by type. It then
 * reads LoudGreeter's bytes, runs DecoratorTransformer on them and uses the result as an
 * IDecorator with a plain greeter as its delegate.
 */
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Type;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.decorator.Delegate;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Inject;

import org.eclipse.xtext.xbase.lib.Procedures.Procedure2;

import mirevel.asm.ClassTransformerBuilder;
import mirevel.cdi.IDecorator;
import mirevel.cdi.impl.DecoratorTransformer;
import mirevel.cdi.inject.AbstractBeanManager;
import mirevel.cdi.inject.BeanManagerExtensions;

/**
 * Builds a bean with BeanManagerExtensions, then a decorator with DecoratorTransformer.
 */
public class BeanExample {

	public interface Greeter {
		String greet(String name);
	}

	public static class Bean {
		String text;
		@Inject
		public Integer number;
		Long id;
		boolean constructed;

		@Inject
		public Bean(String text) {
			this.text = text;
		}

		@Inject
		public void setId(Long id) {
			this.id = id;
		}

		@PostConstruct
		public void init() {
			constructed = true;
		}
	}

	public static class LoudGreeter implements Greeter {
		@Inject
		@Delegate
		public Greeter delegate;

		public String greet(String name) {
			return delegate.greet(name).toUpperCase();
		}
	}

	public static void main(String[] args) throws Exception {
		// An injection point's type picks its value here, e.g. Bean.number is Integer and gets 42;
		// a type missing from the map gets null.
		final Map<Type, Object> instances = ImmutableMap.<Type, Object>of(String.class, "injected text", Integer.class, 42, Long.class, 7L);
		AbstractBeanManager manager = new AbstractBeanManager() {
			@Override
			public Object getInjectableReference(InjectionPoint point, CreationalContext<?> context) {
				// For points made by AbstractBeanManager, getType is the annotated element's base
				// type, so Bean(String) gets "injected text".
				return instances.get(point.getType());
			}
		};
		AnnotatedType<Bean> type = manager.getAnnotatedType(Bean.class);
		// The creational context is null throughout, which this map-based manager never reads.
		Bean bean = (Bean) BeanManagerExtensions.producer(manager, type).apply(null);
		for (Procedure2<? super Object, ? super CreationalContext> injector : BeanManagerExtensions.injectors(manager, type)) {
			injector.apply(bean, null);
		}
		BeanManagerExtensions.postConstructor(type).apply(bean);
		System.out.println("constructor: " + bean.text + ", field: " + bean.number + ", method: " + bean.id + ", @PostConstruct ran: " + bean.constructed);

		// ClassLoader's constructor is protected, hence the empty anonymous subclass; the
		// transformed class is defined in this fresh loader rather than the application's.
		ClassLoader loader = new ClassLoader(BeanExample.class.getClassLoader()) {
		};
		// build turns the name into the resource BeanExample$LoudGreeter.class and looks it up
		// through this loader, which asks its parent.
		Class<?> decoratorClass = new ClassTransformerBuilder(loader).transformer(DecoratorTransformer.class).build("BeanExample$LoudGreeter");
		// LoudGreeter has an implicit public no-argument constructor; the cast fails with
		// ClassCastException unless the transformed class implements IDecorator.
		IDecorator decorator = (IDecorator) decoratorClass.getConstructor().newInstance();
		decorator.setDelegate(new Greeter() {
			public String greet(String name) {
				return "hello, " + name;
			}
		});
		System.out.println("delegateClass: " + decorator.delegateClass().getName());
		// The child loader delegates Greeter to its parent, so this is the same Greeter interface
		// that main sees and the cast can succeed.
		System.out.println("greet(\"Tom\"): " + ((Greeter) decorator).greet("Tom"));
	}
}
