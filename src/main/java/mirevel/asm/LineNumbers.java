/*
 * One pass over the bytes records the source file name and each method's first line-number entry,
 * keyed by name plus descriptor. getLocation builds the same key from a reflected method to look
 * the line up.
 */
package mirevel.asm;

import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Where each method of a class begins in its source, from the line numbers in its bytes.
 */
public class LineNumbers {

	private String sourceFile;

	private Map<String, Integer> lines = Maps.newHashMap();

	public LineNumbers(Class<?> cls, byte[] classBytes) {
		ClassNode node = new ClassNode();
		// SKIP_FRAMES: only instructions and line numbers are read.
		new ClassReader(classBytes).accept(node, ClassReader.SKIP_FRAMES);
		sourceFile = node.sourceFile;
		for (MethodNode method : node.methods) {
			for (AbstractInsnNode insn : method.instructions) {
				if (insn instanceof LineNumberNode) {
					// The first LineNumberNode in instruction order wins; abstract and native
					// methods have no instructions and get no entry. A key looks like hello()V.
					lines.put(method.name + method.desc, ((LineNumberNode) insn).line);
					break;
				}
			}
		}
	}

	/**
	 * E.g. Hello.java:12.
	 */
	public String getLocation(Method m) {
		// A method without an entry yields "Hello.java:null"; a class with no SourceFile attribute
		// yields a null sourceFile, as in "null:12".
		return sourceFile + ":" + lines.get(m.getName() + Type.getMethodDescriptor(m));
	}
}
