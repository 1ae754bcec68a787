/*
 * Checks that DecoratorTransformer turns a class with an injected @Delegate field into an
 * IDecorator and leaves other classes as they are, building testapp classes through a
 * ClassTransformerBuilder.
 */
package mirevel.cdi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.inject.Inject;

import org.junit.Test;

import mirevel.asm.ClassTransformerBuilder;
import mirevel.cdi.IDecorator;

public class DecoratorTransformerTest {

	/**
	 * The anonymous child of the test's loader gives the builder a loader of its own in which to
	 * define the transformed classes.
	 */
	private ClassTransformerBuilder builder = new ClassTransformerBuilder(new ClassLoader(getClass().getClassLoader()) {
	}).transformer(DecoratorTransformer.class);

	@Test
	public void aClassWithADelegateFieldBecomesADecorator() throws Exception {
		Class<?> cls = builder.build("testapp.Loud");
		IDecorator decorator = (IDecorator) cls.newInstance();
		decorator.setDelegate("quiet");
		assertEquals("quiet", cls.getField("delegate").get(decorator));
		assertEquals(CharSequence.class, decorator.delegateClass());
		// Besides storing the delegate and reporting the field's declared type, the transformer
		// removes @Inject from the field.
		assertFalse(cls.getField("delegate").isAnnotationPresent(Inject.class));
	}

	@Test
	public void aClassWithoutOneIsLeftAsItIs() throws Exception {
		assertFalse(IDecorator.class.isAssignableFrom(builder.build("testapp.Trace")));
	}
}
