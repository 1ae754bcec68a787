/*
 * Carries one intercepted call through its interceptor chain. Each proceed hands the context to
 * the next interceptor from the iterator; once the iterator is exhausted it calls the target's
 * invokeTarget, which runs the superclass method with the current parameters. The iterator is
 * shared state: each interceptor calling proceed advances the chain by one, and proceed after the
 * chain ends reaches invokeTarget every time.
 */
package mirevel.cdi.impl;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.interceptor.InvocationContext;

import org.objectweb.asm.Type;

import mirevel.cdi.IInterceptor;
import mirevel.cdi.ITarget;

public final class InvocationContextImpl implements InvocationContext {

	/**
	 * Created on the first getContextData call; one map per invocation.
	 */
	private Map<String, Object> contextData;
	private Iterator<IInterceptor> interceptorIterator;
	private ITarget target;
	private Method method;
	protected Object[] parameters;

	static final Type implType = Type.getType(InvocationContextImpl.class);

	public InvocationContextImpl(Collection<IInterceptor> interceptors, ITarget target,
			Method method, Object... parameters) {
		super();
		// The iterator is taken once here, so a context cannot restart its chain.
		this.interceptorIterator = interceptors.iterator();
		this.target = target;
		this.method = method;
		this.parameters = parameters;
	}

	@Override
	public Map<String, Object> getContextData() {
		if (contextData == null)
			contextData = Maps.newHashMap();
		return contextData;
	}

	@Override
	public Method getMethod() {
		return method;
	}

	@Override
	public Object[] getParameters() {
		return parameters;
	}

	public Object proceed() throws Exception {
		if (interceptorIterator.hasNext()) {
			return interceptorIterator.next().invoke(this);
		}
		return target.invokeTarget(this);
	}

	/**
	 * Entry for generated code: checked exceptions come back wrapped in RuntimeException by
	 * Throwables.propagate, while runtime exceptions are rethrown as they are.
	 */
	public Object proceed$() {
		try {
			return proceed();
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	@Override
	public void setParameters(Object[] params) {
		// Replacing the array changes what invokeTarget unboxes, since it reads getParameters at
		// call time.
		this.parameters = params;
	}

	@Override
	public Object getTimer() {
		return null;
	}

	@Override
	public Object getTarget() {
		return target;
	}
}
