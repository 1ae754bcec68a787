/*
 * Transformer classes are collected first. Each build then reads the bytes into a ClassNode and
 * lets a fresh instance of each transformer change that node in place. The node is then written
 * back and handed to BytecodeDump.defineClass with the given loader.
 */
package mirevel.asm;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * Reads a class, applies each transformer in the order added and defines the result in the loader.
 */
public class ClassTransformerBuilder {

	private ClassLoader loader;
	/**
	 * Classes rather than instances, so each build gets new transformer objects; each needs an
	 * accessible no-argument constructor.
	 */
	private List<Class<? extends Procedure1<ClassNode>>> transformers = Lists.newArrayList();

	public ClassTransformerBuilder(ClassLoader loader) {
		this.loader = loader;
	}

	public ClassTransformerBuilder transformer(Class<? extends Procedure1<ClassNode>> transformer) {
		transformers.add(transformer);
		// Returns this so the calls chain, as in transformer(...).build(...).
		return this;
	}

	public Class<?> build(byte[] classBytes) {
		ClassNode cls = new ClassNode();
		new ClassReader(classBytes).accept(cls, 0);
		try {
			for (Class<? extends Procedure1<ClassNode>> transformer : transformers) {
				transformer.newInstance().apply(cls);
			}
		} catch (Exception e) {
			// Checked failures from creating or applying a transformer are wrapped in
			// RuntimeException; unchecked ones pass through unchanged.
			throw Throwables.propagate(e);
		}
		// COMPUTE_MAXS recomputes each method's max stack and locals, so transformers may pass any
		// values to visitMaxs; stack map frames are not computed.
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cls.accept(writer);
		return BytecodeDump.defineClass(loader, writer.toByteArray());
	}

	/**
	 * Reads the class's bytes through the loader's resources.
	 */
	public Class<?> build(String className) throws IOException {
		// E.g. a.b.C becomes a/b/C.class; a nested class must already be written with $, as in
		// BeanExample$LoudGreeter.
		String resource = className.replace('.', '/') + ".class";
		InputStream in = loader.getResourceAsStream(resource);
		if (in == null) {
			throw new FileNotFoundException(resource);
		}
		try {
			return build(ByteStreams.toByteArray(in));
		} finally {
			// The stream is closed whether reading, transforming or defining succeeds or throws.
			in.close();
		}
	}
}
