/*
 * Interceptor named by @Interceptors on Shop.audited; it records its construction and each call in
 * TRACE.
 */
package testapp;

import javax.interceptor.InvocationContext;

import mirevel.cdi.IInterceptor;

public class Audit implements IInterceptor {

	public Audit() {
		Trace.add("new");
	}

	public Object invoke(InvocationContext context) throws Exception {
		Trace.add("audit");
		return context.proceed();
	}
}
