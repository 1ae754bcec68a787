/*
 * Rewrites a class so that its @Data fields keep no storage of their own. Each such field is
 * removed, reads and writes of it inside the class become calls to generated getData$ and setData$
 * methods, and those methods pass the value through DataUtil under the upper-cased field name.
 * apply extracts the fields, rewrites every method's instructions, and only then adds the
 * accessors, so the loop over cn.methods never meets the new methods. Static
 * Etf.setChildValue(String, String) calls are also retargeted to DataUtil.
 */
package mirevel.engine;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.xtext.xbase.lib.Procedures;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import mirevel.annotations.Data;

/**
 * 将带 @Data 注解的字段访问改为 getData$/setData$ 方法调用
 */
public class DataTransformer implements Procedures.Procedure1<ClassNode>, Opcodes {
	/**
	 * Descriptor form, Lmirevel/annotations/Data;, which is the form AnnotationNode.desc uses.
	 */
	static String dataDescriptor = Type.getDescriptor(Data.class);

	public void apply(ClassNode cn) {
		Map<String, FieldNode> data = extractDataFields(cn);
		for (MethodNode method : cn.methods) {
			if (method.name.equals("clinit")) {
				continue;
			}
			redirectFieldAccess(cn.name, method.instructions, data);
		}
		for (FieldNode field : data.values()) {
			getDataMethod(cn, field);
			setDataMethod(cn, field);
		}

	}

	/**
	 * Builds getData$<name>, which calls DataUtil.get with the upper-cased name and the field type
	 * and unboxes the result; for a field "int count" it pushes "COUNT" and int.class and returns
	 * the parsed int.
	 */
	public void getDataMethod(ClassNode cn, FieldNode field) {
		Type type = Type.getType(field.desc);
		GeneratorAdapter generatorAdapter = new GeneratorAdapter(Opcodes.ACC_PUBLIC, new Method("getData$" + field.name, "()" + field.desc), null, null,
				cn);
		generatorAdapter.push(field.name.toUpperCase());
		generatorAdapter.push(type);
		generatorAdapter.invokeStatic(DataUtil.TYPE, DataUtil.get$Method);
		generatorAdapter.unbox(type);
		generatorAdapter.returnValue();
		generatorAdapter.endMethod();
	}

	/**
	 * Builds setData$<name>, which boxes its single argument with valueOf and passes it with the
	 * upper-cased name to DataUtil.set, which stores its string form.
	 */
	public void setDataMethod(ClassNode cn, FieldNode field) {
		Type type = Type.getType(field.desc);
		GeneratorAdapter generatorAdapter = new GeneratorAdapter(Opcodes.ACC_PUBLIC, new Method("setData$" + field.name,
				"(" + field.desc + ")V"), null, null, cn);
		generatorAdapter.push(field.name.toUpperCase());
		generatorAdapter.loadArg(0);
		generatorAdapter.valueOf(type);
		generatorAdapter.invokeStatic(DataUtil.TYPE, DataUtil.set$Method);
		generatorAdapter.returnValue();
		generatorAdapter.endMethod();
	}

	void redirectFieldAccess(String className, InsnList instructions, Map<String, FieldNode> data) {
		Iterator<AbstractInsnNode> values = instructions.iterator();
		while (values.hasNext()) {
			AbstractInsnNode fin = values.next();
			if (fin.getOpcode() == GETFIELD) {
				FieldInsnNode getField = (FieldInsnNode) fin;
				FieldNode dataNode = data.get(getField.name);
				if (dataNode != null && getField.owner.equals(className)) {
					// The swap keeps the stack shape: GETFIELD and the getter both consume the
					// object and leave the value, while PUTFIELD and the setter both consume the
					// object and value and leave nothing.
					instructions.insertBefore(fin, new MethodInsnNode(INVOKEVIRTUAL, getField.owner, "getData$" + getField.name, "()" + getField.desc));
					instructions.remove(fin);
				}
			} else if (fin.getOpcode() == PUTFIELD) {
				FieldInsnNode putField = (FieldInsnNode) fin;
				FieldNode dataNode = data.get(putField.name);
				if (dataNode != null && putField.owner.equals(className)) {
					instructions.insertBefore(fin, new MethodInsnNode(INVOKEVIRTUAL, putField.owner, "setData$" + putField.name, "(" + putField.desc + ")V"));
					instructions.remove(fin);
				}
			} else if (fin.getOpcode() == INVOKESTATIC) {
				MethodInsnNode mi = (MethodInsnNode) fin;
				if (mi.owner.equals("mirevel/engine/context/Etf") && mi.name.equals("setChildValue")
						&& mi.desc.equals("(Ljava/lang/String;Ljava/lang/String;)V")) {
					mi.owner = "mirevel/engine/DataUtil";
				}
			}
		}

	}

	Map<String, FieldNode> extractDataFields(ClassNode cn) {
		Map<String, FieldNode> data = Maps.newLinkedHashMap();

		for (Iterator<FieldNode> it = cn.fields.iterator(); it.hasNext();) {
			FieldNode node = it.next();
			if (hasDataAnnotation(node)) {
				it.remove();
				data.put(node.name, node);
			}
		}
		return data;
	}

	/**
	 * Only invisibleAnnotations, those not kept at runtime, are checked, and a field with none
	 * returns false.
	 */
	boolean hasDataAnnotation(FieldNode node) {
		if (node.invisibleAnnotations == null) {
			return false;
		}
		for (AnnotationNode ann : node.invisibleAnnotations) {
			if (ann.desc.equals(dataDescriptor)) {
				return true;
			}
		}

		return false;
	}

}
