/*
 * Decorator contract: accept a delegate object and report the delegate's class.
 */
package mirevel.cdi;

import org.objectweb.asm.Type;

public interface IDecorator {
  public static final Type TYPE = Type.getType(IDecorator.class);

  public void setDelegate(Object delegate);

  public Class delegateClass();
}
