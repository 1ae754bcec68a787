/*
 * Tests BeanManagerExtensions over an AbstractBeanManager that answers each injection point by its
 * type alone from a fixed map. A bean is made by the producer, filled by each injector, then
 * finished by the post-constructor, in that order; the other tests read qualifiers, type closures,
 * names, stereotypes and scopes.
 */
package mirevel.cdi.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Dependent;
import javax.enterprise.context.NormalScope;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.Stereotype;
import javax.enterprise.inject.spi.AnnotatedField;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.xtext.xbase.lib.Procedures.Procedure2;
import org.junit.Test;

public class BeanManagerExtensionsTest {

	@Stereotype
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Model {
	}

	public static class Base {
		@Inject
		public Long id;
		/**
		 * Counts runs of call, so injecting the inherited method once for Bean and again for Base
		 * would show 2 instead of the expected 1.
		 */
		int calls;

		@Inject
		public void call() {
			calls++;
		}
	}

	/**
	 * Carries a name, a stereotype and a normal scope, plus one of each injection kind:
	 * constructor, field, qualified transient field and initializer method.
	 */
	@Named("bean")
	@Model
	@ApplicationScoped
	public static class Bean extends Base {
		String text;
		@Inject
		public Integer number;
		@Inject
		@Named("other")
		public transient String named;
		Boolean flag;
		boolean constructed;

		public Bean() {
		}

		@Inject
		public Bean(String text) {
			this.text = text;
		}

		@Inject
		public void setFlag(Boolean flag) {
			this.flag = flag;
		}

		@PostConstruct
		public void init() {
			constructed = true;
		}
	}

	private AbstractBeanManager manager = new AbstractBeanManager() {
		@Override
		public Object getInjectableReference(InjectionPoint point, CreationalContext<?> context) {
			// The lookup ignores qualifiers, so the @Named("other") field also gets "text"; a type
			// missing from the map yields null.
			return ImmutableMap.<Type, Object>of(String.class, "text", Integer.class, 42, Long.class, 7L, Boolean.class, true).get(point.getType());
		}
	};

	@Test
	public void aBeanIsBuiltThroughItsInjectConstructorFieldsAndMethods() {
		AnnotatedType<Bean> type = manager.getAnnotatedType(Bean.class);
		Bean bean = (Bean) BeanManagerExtensions.producer(manager, type).apply(null);
		for (Procedure2<? super Object, ? super CreationalContext> injector : BeanManagerExtensions.injectors(manager, type)) {
			injector.apply(bean, null);
		}
		BeanManagerExtensions.postConstructor(type).apply(bean);
		// Inherited members are injected once.
		assertEquals(Arrays.<Object>asList("text", 42, 7L, true, true, 1), Arrays.<Object>asList(bean.text, bean.number, bean.id, bean.flag, bean.constructed, bean.calls));
	}

	@Test
	public void withoutAnInjectConstructorTheNoArgumentOneIsUsed() {
		AnnotatedType<Base> type = manager.getAnnotatedType(Base.class);
		assertEquals(Base.class, BeanManagerExtensions.producer(manager, type).apply(null).getClass());
		// Base has no @PostConstruct method, and postConstructor returns null for it instead of an
		// empty action.
		assertNull(BeanManagerExtensions.postConstructor(type));
	}

	@Test
	public void anInjectionPointKeepsOnlyQualifiers() throws Exception {
		AnnotatedField<? super Bean> field = Iterables.find(manager.getAnnotatedType(Bean.class).getFields(), new Predicate<AnnotatedField<?>>() {
			public boolean apply(AnnotatedField<?> field) {
				return field.getJavaMember().getName().equals("named");
			}
		});
		InjectionPoint point = manager.createInjectionPoint(field);
		// Of the field's annotations only @Named counts as a qualifier; isTransient comes from the
		// field's transient modifier.
		assertEquals(ImmutableSet.of(Bean.class.getField("named").getAnnotation(Named.class)), point.getQualifiers());
		assertTrue(point.isTransient());
	}

	@Test
	public void typesNamesAndStereotypesAreRead() {
		assertTrue(BeanManagerExtensions.getTypeClosure(Integer.class).containsAll(Arrays.asList(Number.class, Comparable.class, Object.class)));
		assertEquals("bean", BeanManagerExtensions.getName(manager.getAnnotatedType(Bean.class)));
		assertNull(BeanManagerExtensions.getName(manager.getAnnotatedType(Base.class)));
		// The proxy answers isScope by testing its first argument for @NormalScope and any other
		// call by testing for @Stereotype.
		BeanManager beanManager = (BeanManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BeanManager.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return ((Class<?>) args[0]).isAnnotationPresent(method.getName().equals("isScope") ? NormalScope.class : Stereotype.class);
					}
				});
		assertEquals(ImmutableSet.of(Model.class), BeanManagerExtensions.getStereotypes(beanManager, manager.getAnnotatedType(Bean.class)));
		assertEquals(ApplicationScoped.class, BeanManagerExtensions.getScope(beanManager, manager.getAnnotatedType(Bean.class)));
		// Base declares no scope, so getScope falls back to Dependent.
		assertEquals(Dependent.class, BeanManagerExtensions.getScope(beanManager, manager.getAnnotatedType(Base.class)));
	}
}
