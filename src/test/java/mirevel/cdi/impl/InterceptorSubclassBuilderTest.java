/*
 * Builds a subclass of Counter whose protected count method runs through the Recorder interceptor,
 * then checks that the call still returns the original result and that the context reports
 * Counter's own declared Method.
 */
package mirevel.cdi.impl;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Method;

import javax.interceptor.InvocationContext;

import org.junit.Test;

import mirevel.cdi.IInterceptor;
import mirevel.cdi.ITarget;

public class InterceptorSubclassBuilderTest {

	public static class Counter {
		protected String count() {
			return "counted";
		}
	}

	public static class Recorder implements IInterceptor {
		/**
		 * Static so the test can read, after the call, the Method the interceptor was handed.
		 */
		static Method method;

		public Object invoke(InvocationContext context) throws Exception {
			method = context.getMethod();
			return context.proceed();
		}
	}

	@Test
	public void aNonPublicMethodIsInterceptedWithItsOwnMethod() throws Exception {
		Method count = Counter.class.getDeclaredMethod("count");
		Class<?> cls = InterceptorSubclassBuilder.create(Counter.class).methodInterceptors(count, ImmutableList.<Class>of(Recorder.class))
				.subclass(Counter.class.getName() + "SubClass").build(new ClassLoader(getClass().getClassLoader()) {
				});
		Counter counter = (Counter) cls.newInstance();
		((ITarget) counter).createInterceptors();
		assertEquals("counted", counter.count());
		assertEquals(count, Recorder.method);
	}
}
