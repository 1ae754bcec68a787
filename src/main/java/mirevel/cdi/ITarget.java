/*
 * Contract of generated subclasses: invokeTarget runs the superclass method once the interceptor
 * chain ends, and createInterceptors fills per-method interceptor lists; the ASM Method constants
 * describe both for code generation.
 */
package mirevel.cdi;

import javax.interceptor.InvocationContext;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

public interface ITarget {
  static final Type TYPE = Type.getType(ITarget.class);

  static final Method method$invokeTarget = Method.getMethod("Object invokeTarget (javax.interceptor.InvocationContext)");

  static final Method method$createInterceptors = Method.getMethod("void createInterceptors ()");

  Object invokeTarget(InvocationContext context) throws Exception;

  void createInterceptors();
}
