/*
 * Starts the engine from a temporary folder holding a copy of Shop's class file and a config.xml
 * that names the stage, the interceptors and the transaction classes, then takes the
 * ITransContainer from the Context and runs transactions by code. Inputs and outputs pass through
 * Etf's child values, where the testapp classes also append their TRACE.
 */
package mirevel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.engine.context.Etf;

/**
 * The engine as Main joins it, over an application home holding testapp.Shop's class file.
 */
public class MainTest {

	/**
	 * testapp.Missing names no class; the tests expect startup to go on and interceptors from both
	 * blocks to apply.
	 */
	private static final String INTERCEPTORS = "<interceptors><class>testapp.LogInterceptor</class><class>testapp.Missing</class></interceptors>"
			+ "<interceptors><class>testapp.AllInterceptor</class></interceptors>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void clearValues() {
		// Etf holds its values statically, so each test starts with none.
		Etf.getChildren().clear();
	}

	private ITransContainer start(String stage, String interceptors) throws Exception {
		File classFile = new File(folder.getRoot(), "classes/testapp/Shop.class");
		classFile.getParentFile().mkdirs();
		// Copying the compiled class into the home lets the engine load Shop from there and lets a
		// test rewrite the file.
		Files.write(Files.toByteArray(new File(getClass().getResource("/testapp/Shop.class").toURI())), classFile);
		File config = new File(folder.getRoot(), "config.xml");
		// The transactions list likewise names the unknown testapp.Missing ahead of Shop.
		Files.asCharSink(config, Charsets.UTF_8).write("<application stage='" + stage + "'>" + interceptors
				+ "<transactions><class>testapp.Missing</class><class>testapp.Shop</class></transactions></application>");
		Main.start(config);
		return (ITransContainer) Context.getInstance(ITransContainer.class);
	}

	private Map<String, String> run(ITransContainer container, String code, String... values) {
		// Clearing first leaves only this run's inputs, outputs and TRACE in the returned values.
		Etf.getChildren().clear();
		// Values come in name/value pairs; "NAME", "Tom" sets NAME to Tom.
		for (int i = 0; i < values.length; i += 2) {
			Etf.setChildValue(values[i], values[i + 1]);
		}
		container.getTransaction(code).run();
		return Etf.getChildren();
	}

	private ImmutableSortedSet<String> trace(Map<String, String> values) {
		// A sorted set drops order and repeats, so the assertions check only which steps ran.
		return ImmutableSortedSet.copyOf(values.get("TRACE").split(","));
	}

	@Test
	public void transactionsAreFoundAndRunByTheirCode() throws Exception {
		ITransContainer container = start("PRODUCTION", "");
		assertEquals("Hello Tom", run(container, "hello", "NAME", "Tom").get("GREETING"));
		assertNull(container.getTransaction("nothing"));
		// The method's parameter is taken from the Context by its type.
		assertEquals("true", run(container, "lookup").get("GREETING"));
	}

	@Test
	public void dataFieldsReadAndWriteTheValuesNamedInUpperCase() throws Exception {
		assertEquals("42", run(start("PRODUCTION", ""), "count", "COUNT", "41").get("COUNT"));
	}

	@Test
	public void interceptorsRunAroundTheTransactionsTheyBindTo() throws Exception {
		ITransContainer container = start("PRODUCTION", INTERCEPTORS);
		assertEquals("Hello Tom", run(container, "hello", "NAME", "Tom").get("GREETING"));
		// hello carries @Logged, so LogInterceptor runs, alongside AllInterceptor, which has no
		// binding.
		assertEquals(ImmutableSortedSet.of("all", "log"), trace(Etf.getChildren()));
		assertEquals(ImmutableSortedSet.of("all", "audit", "audited"), trace(run(container, "audited")));
		// count has no binding and no @Interceptors, so only AllInterceptor wraps it.
		assertEquals(ImmutableSortedSet.of("all"), trace(run(container, "count", "COUNT", "1")));
	}

	@Test
	public void postConstructRunsOnceAfterTheInterceptorsAreMade() throws Exception {
		ITransContainer container = start("PRODUCTION", INTERCEPTORS);
		// At startup each of the three interceptor classes appends "new" when constructed, then
		// Shop's @PostConstruct appends "init".
		assertEquals("new,new,new,init", Etf.getChildValue("TRACE"));
		assertFalse(run(container, "audited").get("TRACE").contains("init"));
	}

	@Test
	public void aChangedClassIsLoadedAgainOutsideProduction() throws Exception {
		assertEquals("Howdy Tom", greetingAfterChange("DEVELOPMENT"));
		assertEquals("Hello Tom", greetingAfterChange("PRODUCTION"));
	}

	private String greetingAfterChange(String stage) throws Exception {
		ITransContainer container = start(stage, "");
		File classFile = new File(folder.getRoot(), "classes/testapp/Shop.class");
		// ISO-8859-1 maps each byte to one char and back, so replacing "Hello " with the
		// same-length "Howdy " changes only those bytes.
		String bytes = new String(Files.toByteArray(classFile), Charsets.ISO_8859_1);
		Files.write(bytes.replace("Hello ", "Howdy ").getBytes(Charsets.ISO_8859_1), classFile);
		// Moving the timestamp ten seconds ahead makes the file look newer than the copy that was
		// loaded.
		classFile.setLastModified(classFile.lastModified() + 10000);
		return run(container, "hello", "NAME", "Tom").get("GREETING");
	}

	@Test
	public void mainRunsACommandALineAndPrintsTheValues() throws Exception {
		start("PRODUCTION", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each line is a code followed by NAME=value pairs; the blank line prints nothing, an
		// unknown code prints a message, and a failing transaction prints its exception.
		Main.run(new BufferedReader(new StringReader("hello NAME=Tom\n\nnothing\ncount COUNT=x\n")), new PrintStream(out, true));
		assertEquals("NAME=Tom\nGREETING=Hello Tom\nunknown transaction: nothing\njava.lang.NumberFormatException: For input string: \"x\"\n",
				out.toString());
	}
}
