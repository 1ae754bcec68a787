/*
 * Records its construction and each call in TRACE; having no binding, it runs around every
 * transaction.
 */
package testapp;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

public class AllInterceptor {

	public AllInterceptor() {
		Trace.add("new");
	}

	@AroundInvoke
	Object all(InvocationContext context) throws Exception {
		Trace.add("all");
		return context.proceed();
	}
}
