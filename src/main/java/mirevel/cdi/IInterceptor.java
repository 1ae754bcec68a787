/*
 * Interceptor contract: handle one call through its InvocationContext; TYPE serves bytecode
 * generation.
 */
package mirevel.cdi;

import javax.interceptor.InvocationContext;

import org.objectweb.asm.Type;

public interface IInterceptor {
  static final Type TYPE = Type.getType(IInterceptor.class);
  Object invoke(InvocationContext context) throws Exception;
}
