/*
 * Finds the first method annotated @AroundInvoke in an ASM ClassNode and, if there is one, makes
 * the class implement IInterceptor by adding a public invoke(InvocationContext) that calls that
 * method on this and returns its result. The annotated method must be an instance method taking
 * one InvocationContext and returning Object, because that descriptor and receiver are fixed in
 * the emitted call. A class without such a method is left unchanged.
 */
package mirevel.cdi.impl;

import com.google.common.base.Objects;

import javax.interceptor.AroundInvoke;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import mirevel.asm.ASMExtensions;
import mirevel.cdi.IInterceptor;

@SuppressWarnings("all")
public class InterceptorTransformer implements Procedures.Procedure1<ClassNode> {
  public void apply(final ClassNode cls) {
    final Functions.Function1<MethodNode,Boolean> _function = new Functions.Function1<MethodNode,Boolean>() {
      public Boolean isAroundInvokeMethod(final MethodNode it) {
        boolean _isAnnotationPresent = ASMExtensions.isAnnotationPresent(it, AroundInvoke.class, true);
        return _isAnnotationPresent;
      }
      public Boolean apply(final MethodNode it) {
        Boolean _isAroundInvokeMethod = isAroundInvokeMethod(it);
        return _isAroundInvokeMethod;
      }
    };
    // Only the first match is bridged; further @AroundInvoke methods get no call from invoke.
    final MethodNode invokeMethod = IterableExtensions.<MethodNode>findFirst(cls.methods, _function);
    boolean _notEquals = (!Objects.equal(invokeMethod, null));
    if (_notEquals) {
      String _internalName = IInterceptor.TYPE.getInternalName();
      cls.interfaces.add(_internalName);
      // invoke declares throws Exception, matching IInterceptor.invoke, so the annotated method's
      // exceptions pass through unchanged.
      final MethodVisitor visitor = cls.visitMethod(Opcodes.ACC_PUBLIC, "invoke", "(Ljavax/interceptor/InvocationContext;)Ljava/lang/Object;", ((String)null), ((String[])Conversions.unwrapArray(CollectionLiterals.<String>newImmutableList("java/lang/Exception"), String.class)));
      visitor.visitCode();
      // Stack holds this and the context; max stack and locals are both 2.
      visitor.visitVarInsn(Opcodes.ALOAD, 0);
      visitor.visitVarInsn(Opcodes.ALOAD, 1);
      boolean _xifexpression = false;
      int _access = invokeMethod.access;
      // A private method is called with INVOKESPECIAL, any other with INVOKEVIRTUAL.
      boolean _equals = ((_access & Opcodes.ACC_PRIVATE) != 0);
      if (_equals) {
        _xifexpression = true;
      } else {
        _xifexpression = false;
      }
      boolean _isPrivate = _xifexpression;
      int _xifexpression_1 = (int) 0;
      if (_isPrivate) {
        _xifexpression_1 = Opcodes.INVOKESPECIAL;
      } else {
        _xifexpression_1 = Opcodes.INVOKEVIRTUAL;
      }
      // Owner is cls.name, so the call names the class being rewritten; with INVOKEVIRTUAL an
      // override in a subclass is reached instead.
      visitor.visitMethodInsn(_xifexpression_1, cls.name, invokeMethod.name, "(Ljavax/interceptor/InvocationContext;)Ljava/lang/Object;");
      visitor.visitInsn(Opcodes.ARETURN);
      visitor.visitMaxs(2, 2);
      visitor.visitEnd();
    }
  }
}
