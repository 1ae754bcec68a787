/*
 * Helpers over ASM tree nodes and GeneratorAdapter for writing or changing bytecode. One test
 * finds an annotation on a field or method node in either its run-time or its class-retention
 * list. Another adds a no-argument constructor to a class node. The rest open a method generator
 * on a class visitor and emit single instructions or a whole Class[] build.
 */
package mirevel.asm;

import java.lang.annotation.Annotation;
import java.util.List;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public class ASMExtensions implements Opcodes {

	public static boolean isAnnotationPresent(FieldNode field, Class<? extends Annotation> type, boolean visible) {
		return isAnnotationPresent(visible ? field.visibleAnnotations : field.invisibleAnnotations, type);
	}

	public static boolean isAnnotationPresent(MethodNode method, Class<? extends Annotation> type, boolean visible) {
		return isAnnotationPresent(visible ? method.visibleAnnotations : method.invisibleAnnotations, type);
	}

	/**
	 * ASM leaves a node's annotation list null when it has none, hence the check; the match is by
	 * descriptor, e.g. Ljavax/annotation/PostConstruct; for PostConstruct.
	 */
	private static boolean isAnnotationPresent(List<AnnotationNode> annotations, Class<? extends Annotation> type) {
		if (annotations != null) {
			for (AnnotationNode annotation : annotations) {
				if (annotation.desc.equals(Type.getDescriptor(type))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A public no-argument constructor that calls the superclass's.
	 */
	public static void defaultConstructor(ClassNode cls) {
		// The method is visited straight into the class node; its super call names cls.superName,
		// so that superclass needs an accessible no-argument constructor.
		MethodVisitor visitor = cls.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
		visitor.visitCode();
		visitor.visitVarInsn(ALOAD, 0);
		visitor.visitMethodInsn(INVOKESPECIAL, cls.superName, "<init>", "()V", false);
		visitor.visitInsn(RETURN);
		// One stack slot and one local, both for this.
		visitor.visitMaxs(1, 1);
		visitor.visitEnd();
	}

	/**
	 * The generator writes through cls.visitMethod, so the code it emits lands in that class; the
	 * caller ends it with endMethod.
	 */
	public static GeneratorAdapter visitMethodGenerator(ClassVisitor cls, int access, Method method, String signature, Type[] exceptions) {
		return new GeneratorAdapter(access, method, signature, exceptions, cls);
	}

	public static GeneratorAdapter visitMethodGenerator(ClassVisitor cls, int access, String name, String descriptor, String signature,
			Type[] exceptions) {
		return visitMethodGenerator(cls, access, new Method(name, descriptor), signature, exceptions);
	}

	public static void aaload(GeneratorAdapter builder) {
		builder.visitInsn(AALOAD);
	}

	/**
	 * The final false says the owner is a class, not an interface, as for constructors and private
	 * methods.
	 */
	public static void invokeSpecial(GeneratorAdapter builder, String owner, String name, String descriptor) {
		builder.visitMethodInsn(INVOKESPECIAL, owner, name, descriptor, false);
	}

	/**
	 * Pushes a Class[] holding the given types.
	 */
	public static void loadClassArray(GeneratorAdapter builder, List<Type> types) {
		Type classType = Type.getType(Class.class);
		builder.push(types.size());
		builder.newArray(classType);
		// For [String, Long] this pushes 2, creates Class[2], then for index 0 and 1 stores
		// String.class and Long.class, leaving only the filled array on the stack.
		for (int i = 0; i < types.size(); i++) {
			// dup keeps one array reference on the stack after arrayStore consumes the other.
			builder.dup();
			builder.push(i);
			builder.push(types.get(i));
			builder.arrayStore(classType);
		}
	}
}
