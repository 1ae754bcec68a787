package mirevel.cdi.impl;

import java.lang.annotation.Annotation;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.xtext.xbase.lib.Procedures;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import mirevel.asm.ASMExtensions;
import mirevel.cdi.IPostConstruct;
import mirevel.cdi.IPreDestroy;

/**
 * A class with a @PostConstruct method gets IPostConstruct and a postConstruct() that calls it; one
 * with a @PreDestroy method gets IPreDestroy and preDestroy().
 */
public class PostPreTransformer implements Procedures.Procedure1<ClassNode>, Opcodes {

	public void apply(ClassNode cls) {
		addLifecycleMethod(cls, PostConstruct.class, IPostConstruct.class, "postConstruct");
		addLifecycleMethod(cls, PreDestroy.class, IPreDestroy.class, "preDestroy");
	}

	private void addLifecycleMethod(ClassNode cls, Class<? extends Annotation> annotation, Class<?> iface, String name) {
		for (MethodNode method : cls.methods) {
			if (ASMExtensions.isAnnotationPresent(method, annotation, true)) {
				cls.interfaces.add(Type.getInternalName(iface));
				MethodVisitor visitor = cls.visitMethod(ACC_PUBLIC, name, "()V", null, null);
				visitor.visitCode();
				visitor.visitVarInsn(ALOAD, 0);
				int opcode = (method.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
				visitor.visitMethodInsn(opcode, cls.name, method.name, method.desc, false);
				visitor.visitInsn(RETURN);
				visitor.visitMaxs(1, 1);
				visitor.visitEnd();
				// The class's methods have just grown, so the loop ends here.
				return;
			}
		}
	}
}
