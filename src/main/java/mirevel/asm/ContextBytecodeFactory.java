/*
 * Each dump call emits one class. Its constructor stores the target, cast to m's declaring class.
 * Its one method implements iface by loading the target and fetching each of m's arguments with
 * Context.getInstance(Class). It then unboxes or casts each argument and calls m.
 */
package mirevel.asm;

import java.lang.reflect.Method;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

import mirevel.context.Context;

/**
 * Writes classes that implement iface by calling a method on a target, each of the method's
 * parameters taken by its type from Context.getInstance.
 */
public class ContextBytecodeFactory implements Opcodes {

	private static final Type contextType = Type.getType(Context.class);

	/**
	 * Unqualified names resolve in java.lang, giving (Ljava/lang/Class;)Ljava/lang/Object;, which
	 * matches Context.getInstance.
	 */
	private static final org.objectweb.asm.commons.Method getInstance = org.objectweb.asm.commons.Method.getMethod("Object getInstance (Class)");

	private Class<?> iface;

	public ContextBytecodeFactory(Class<?> iface) {
		this.iface = iface;
	}

	/**
	 * A public class of that name with a constructor taking the target; iface's method calls m on
	 * it and drops m's result.
	 */
	public byte[] dump(String className, Method m) {
		// Internal form, e.g. demo.Gen$0 becomes demo/Gen$0.
		Type type = Type.getObjectType(className.replace('.', '/'));
		Type targetType = Type.getType(m.getDeclaringClass());
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		// Version 1.5 class files need no stack map frames, so COMPUTE_MAXS alone yields a
		// loadable class.
		writer.visit(V1_5, ACC_PUBLIC + ACC_SUPER, type.getInternalName(), null, "java/lang/Object", new String[] { Type.getInternalName(iface) });
		// The field has m's declaring class as its type so the call below can be invokevirtual on
		// it.
		writer.visitField(ACC_PRIVATE, "target", targetType.getDescriptor(), null, null).visitEnd();

		// The constructor takes Object, matching getConstructor(Object.class) in InterfaceFactory;
		// the checkCast makes a target of the wrong class fail here with ClassCastException.
		GeneratorAdapter constructor = ASMExtensions.visitMethodGenerator(writer, ACC_PUBLIC, "<init>", "(Ljava/lang/Object;)V", null, null);
		constructor.loadThis();
		ASMExtensions.invokeSpecial(constructor, "java/lang/Object", "<init>", "()V");
		constructor.loadThis();
		constructor.loadArg(0);
		constructor.checkCast(targetType);
		constructor.putField(type, "target", targetType);
		constructor.returnValue();
		constructor.endMethod();

		// The first method that reflection reports on iface is implemented, so iface should have
		// exactly one; the generated method takes that method's name and descriptor, not m's.
		GeneratorAdapter call = ASMExtensions.visitMethodGenerator(writer, ACC_PUBLIC,
				org.objectweb.asm.commons.Method.getMethod(iface.getMethods()[0]), null, null);
		call.loadThis();
		call.getField(type, "target", targetType);
		// For a parameter of type String this pushes String.class, calls getInstance and casts the
		// result to String; a missing instance gives null, and unboxing null into a primitive
		// throws NullPointerException.
		for (Class<?> parameter : m.getParameterTypes()) {
			call.push(Type.getType(parameter));
			call.invokeStatic(contextType, getInstance);
			call.unbox(Type.getType(parameter));
		}
		// invokevirtual, so m must be declared by a class, not an interface.
		call.invokeVirtual(targetType, org.objectweb.asm.commons.Method.getMethod(m));
		// m's result is dropped by its stack size: two slots for long or double, one for any other
		// value, none for void.
		if (Type.getReturnType(m).getSize() == 2) {
			call.pop2();
		} else if (Type.getReturnType(m).getSize() == 1) {
			call.pop();
		}
		call.returnValue();
		call.endMethod();
		writer.visitEnd();
		return writer.toByteArray();
	}
}
