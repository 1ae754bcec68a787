/*
 * Tests InterceptorRegistry in two steps: interceptorBindings gathers a class's binding
 * annotations, and resolve picks the registered interceptors whose bindings all appear in that set
 * with equal member values. The nested annotations and classes are the fixtures for both steps.
 */
package mirevel.cdi.impl;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Set;

import javax.enterprise.inject.Stereotype;
import javax.interceptor.InterceptorBinding;

import org.junit.Test;

public class InterceptorRegistryTest {

	@InterceptorBinding
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Logged {
	}

	@InterceptorBinding
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Level {
		String value();
	}

	/**
	 * Secure is itself annotated with the Logged binding, so SecureBean's bindings are expected to
	 * include Logged.
	 */
	@InterceptorBinding
	@Logged
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Secure {
	}

	/**
	 * A stereotype is not a binding, but the Logged binding it carries reaches any class it
	 * annotates, as ServiceBean shows.
	 */
	@Stereotype
	@Logged
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Service {
	}

	@Logged
	static class LogInterceptor {
	}

	@Level("high")
	static class HighInterceptor {
	}

	@Secure
	static class SecureInterceptor {
	}

	/**
	 * With no bindings of its own, AnyInterceptor is expected in every resolved set, even
	 * LowBean's.
	 */
	static class AnyInterceptor {
	}

	@Service
	@Level("high")
	static class ServiceBean {
	}

	@Secure
	static class SecureBean {
	}

	/**
	 * Level("low") does not equal HighInterceptor's Level("high").
	 */
	@Level("low")
	static class LowBean {
	}

	private InterceptorRegistry registry = new InterceptorRegistry().regist(LogInterceptor.class).regist(HighInterceptor.class)
			.regist(SecureInterceptor.class).regist(AnyInterceptor.class);

	/**
	 * Reduces each binding to its annotation type, so the expected sets can name classes instead
	 * of annotation instances.
	 */
	private Set<Class<?>> bindingTypes(Class<?> cls) {
		Set<Class<?>> types = Sets.newHashSet();
		for (Annotation binding : registry.interceptorBindings(cls)) {
			types.add(binding.annotationType());
		}
		return types;
	}

	@Test
	public void bindingsComeFromTheElementItsStereotypesAndTheBindingsOnBindings() {
		assertEquals(ImmutableSet.of(Logged.class, Level.class), bindingTypes(ServiceBean.class));
		assertEquals(ImmutableSet.of(Secure.class, Logged.class), bindingTypes(SecureBean.class));
	}

	@Test
	public void anInterceptorMatchesWhenAllItsBindingsAreGiven() {
		assertEquals(ImmutableSet.of(LogInterceptor.class, HighInterceptor.class, AnyInterceptor.class),
				registry.resolve(registry.interceptorBindings(ServiceBean.class)));
		assertEquals(ImmutableSet.of(LogInterceptor.class, SecureInterceptor.class, AnyInterceptor.class),
				registry.resolve(registry.interceptorBindings(SecureBean.class)));
		// Member values must agree too.
		assertEquals(ImmutableSet.of(AnyInterceptor.class), registry.resolve(registry.interceptorBindings(LowBean.class)));
	}
}
