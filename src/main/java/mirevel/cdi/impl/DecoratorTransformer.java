/*
 * Rewrites an ASM ClassNode that has a field annotated @Delegate so the class implements
 * IDecorator. It strips the @Delegate and @Inject annotations from that field, then emits
 * setDelegate, which casts its argument to the field's type and stores it, and delegateClass,
 * which returns the field's type as a Class constant. A class without such a field is left
 * unchanged.
 */
package mirevel.cdi.impl;

import com.google.common.base.Objects;

import java.util.Iterator;

import javax.decorator.Delegate;

import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

import mirevel.asm.ASMExtensions;
import mirevel.cdi.IDecorator;

@SuppressWarnings("all")
public class DecoratorTransformer implements Procedures.Procedure1<ClassNode>,Opcodes {
  public void apply(final ClassNode cls) {
    final Functions.Function1<FieldNode,Boolean> _function = new Functions.Function1<FieldNode,Boolean>() {
      public Boolean isDelegateField(final FieldNode it) {
        boolean _isAnnotationPresent = ASMExtensions.isAnnotationPresent(it, Delegate.class, true);
        return _isAnnotationPresent;
      }
      public Boolean apply(final FieldNode it) {
        Boolean _isDelegateField = isDelegateField(it);
        return _isDelegateField;
      }
    };
    // Only the first matching field is used; any further @Delegate fields get no setter.
    final FieldNode delegateField = IterableExtensions.<FieldNode>findFirst(cls.fields, _function);
    boolean _notEquals = (!Objects.equal(delegateField, null));
    if (_notEquals) {
      final String internalName = IDecorator.TYPE.getInternalName();
      cls.interfaces.add(internalName);
      // Removing through the iterator avoids a ConcurrentModificationException; only
      // visibleAnnotations is scanned, so annotations kept in the invisible list stay.
      for (final Iterator<AnnotationNode> iter = delegateField.visibleAnnotations.iterator(); iter.hasNext();) {
        {
          final AnnotationNode anno = iter.next();
          boolean _equals = Objects.equal(anno.desc, "Ljavax/decorator/Delegate;");
          boolean _xifexpression = false;
          if (_equals) {
            _xifexpression = true;
          } else {
            boolean _equals_1 = Objects.equal(anno.desc, "Ljavax/inject/Inject;");
            _xifexpression = _equals_1;
          }
          if (_xifexpression) {
            iter.remove();
          }
        }
      }
      // setDelegate does this.field = (FieldType) arg; the CHECKCAST is needed for the verifier to
      // accept storing an Object into the typed field, and a wrong-type argument throws
      // ClassCastException. Max stack and locals are 2: this and the argument.
      final MethodVisitor visitor = cls.visitMethod(ACC_PUBLIC, "setDelegate", "(Ljava/lang/Object;)V", null, null);
      visitor.visitCode();
      visitor.visitVarInsn(ALOAD, 0);
      visitor.visitVarInsn(ALOAD, 1);
      String _internalName = Type.getType(delegateField.desc).getInternalName();
      visitor.visitTypeInsn(CHECKCAST, _internalName);
      visitor.visitFieldInsn(PUTFIELD, cls.name, delegateField.name, delegateField.desc);
      visitor.visitInsn(RETURN);
      visitor.visitMaxs(2, 2);
      visitor.visitEnd();
      final MethodVisitor visitor2 = cls.visitMethod(ACC_PUBLIC, "delegateClass", "()Ljava/lang/Class;", null, null);
      visitor2.visitCode();
      // LDC of an object Type loads the corresponding Class constant, so the method returns the
      // field's declared type, not the runtime class of the stored delegate.
      Type _type = Type.getType(delegateField.desc);
      visitor2.visitLdcInsn(_type);
      visitor2.visitInsn(ARETURN);
      visitor2.visitMaxs(1, 1);
      visitor2.visitEnd();
    }
  }
}
