/*
 * Checks that DataUtil.get reads a named Etf value converted to the requested type and that
 * DataUtil.set stores a value as text.
 */
package mirevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import mirevel.engine.context.Etf;

public class DataUtilTest {

	private Object get(String value, Class<?> type) {
		Etf.setChildValue("V", value);
		return DataUtil.get("V", type);
	}

	@Test
	public void primitivesAreParsedAndOtherTypesGetTheText() {
		assertEquals(42, get("42", int.class));
		assertEquals(42L, get("42", long.class));
		assertEquals(2.5, get("2.5", double.class));
		// A char is the first character only, so "xy" gives 'x'.
		assertEquals('x', get("xy", char.class));
		assertEquals(true, get("TRUE", boolean.class));
		assertEquals(false, get("yes", boolean.class));
		// A wrapper type such as Integer is not parsed; the text itself comes back.
		assertEquals("42", get("42", Integer.class));
		DataUtil.set("V", 3.5f);
		assertEquals("3.5", Etf.getChildValue("V"));
	}

	private void assertFails(Class<? extends Exception> error, String value, Class<?> type) {
		try {
			get(value, type);
			fail();
		} catch (Exception e) {
			assertEquals(error, e.getClass());
		}
	}

	@Test
	public void badValuesThrow() {
		assertFails(NumberFormatException.class, "x", int.class);
		// A missing value is not read as zero; parsing fails.
		assertFails(NumberFormatException.class, null, long.class);
		// An empty string has no first character to return.
		assertFails(StringIndexOutOfBoundsException.class, "", char.class);
		try {
			DataUtil.set("V", null);
			fail();
		} catch (NullPointerException e) {
		}
	}
}
