/*
 * Bound through @Logged, so it wraps only transactions with that binding, such as Shop.hello, and
 * records itself in TRACE.
 */
package testapp;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

@Logged
public class LogInterceptor {

	public LogInterceptor() {
		Trace.add("new");
	}

	@AroundInvoke
	public Object log(InvocationContext context) throws Exception {
		Trace.add("log");
		return context.proceed();
	}
}
