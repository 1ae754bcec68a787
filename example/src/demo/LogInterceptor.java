/*
 * Bound by @Logged; it lets the intercepted call run first, then stores that method's name under
 * LOGGED in the thread's Etf values and returns the call's result.
 */
package demo;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import mirevel.engine.context.Etf;

@Logged
public class LogInterceptor {

	@AroundInvoke
	public Object log(InvocationContext context) throws Exception {
		Object result = context.proceed();
		Etf.setChildValue("LOGGED", context.getMethod().getName());
		return result;
	}
}
