/*
 * start reads the XML config with dom4j and builds a loader over home/classes. It then registers a
 * TdTransContainer as ITransContainer in the Context prototype and runs PluginLoader with the
 * interceptor and JavaCTL modules. run looks that container up and, for each input line, refills
 * the thread's Etf values from the NAME=VALUE words. It then runs the transaction named by the
 * first word and prints every value left afterwards.
 */
package mirevel.core;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import mirevel.app.ITransContainer;
import mirevel.cdi.module.InterceptorModule;
import mirevel.context.Context;
import mirevel.core.module.PluginLoader;
import mirevel.engine.JavaCTLModule;
import mirevel.engine.context.Etf;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.util.ResourceLocator;

/**
 * Loads the application of the config file named by the first argument, then runs a transaction
 * for each line of standard input: CODE NAME=VALUE ...
 */
public class Main {

	public static void main(String[] args) throws Exception {
		// args[0] is required; with no arguments this throws ArrayIndexOutOfBoundsException.
		start(new File(args[0]));
		run(new BufferedReader(new InputStreamReader(System.in)), System.out);
	}

	/**
	 * The config's folder is the application's home; its classes/ folder holds the application's
	 * classes. The stage is the root's stage attribute, PRODUCTION when absent.
	 */
	public static void start(File config) throws Exception {
		File home = config.getAbsoluteFile().getParentFile();
		Element root = new SAXReader().read(config).getRootElement();
		String stage = root.attributeValue("stage");
		// The parent is Main's loader, so application classes see the framework's; e.g.
		// /app/app.xml loads classes from /app/classes/.
		ClassLoader loader = new URLClassLoader(new URL[] { new File(home, "classes").toURI().toURL() }, Main.class.getClassLoader());
		// Registered before the modules load, so the container is in place while they run.
		Context.getPrototype().setInstance(ITransContainer.class, new TdTransContainer());
		new PluginLoader(ImmutableList.of(new InterceptorModule(), new JavaCTLModule()), root, loader, new ResourceLocator(home),
				stage == null ? Stage.PRODUCTION : Stage.valueOf(stage)).load();
	}

	public static void run(BufferedReader in, PrintStream out) throws IOException {
		// Looked up once; if start has not run, this is null and the first non-blank line throws
		// NullPointerException.
		ITransContainer container = (ITransContainer) Context.getInstance(ITransContainer.class);
		String line;
		while ((line = in.readLine()) != null) {
			// Splits on any run of whitespace and drops empty pieces, so a blank line gives no
			// words and is skipped.
			List<String> words = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().splitToList(line);
			if (words.isEmpty()) {
				continue;
			}
			// The previous line's values are cleared first, so each transaction sees only its own
			// inputs.
			Etf.getChildren().clear();
			for (String pair : words.subList(1, words.size())) {
				// limit(2) splits on the first '=' only: a=b=c gives name a and value b=c, and a
				// word without '=' gets the empty value; "hello NAME=Tom" sets NAME to Tom, then
				// runs hello.
				Iterator<String> parts = Splitter.on('=').limit(2).split(pair).iterator();
				Etf.setChildValue(parts.next(), parts.hasNext() ? parts.next() : "");
			}
			Runnable transaction = container.getTransaction(words.get(0));
			if (transaction == null) {
				out.println("unknown transaction: " + words.get(0));
				continue;
			}
			try {
				// Only Exceptions are caught and printed; an Error ends run.
				transaction.run();
			} catch (Exception e) {
				out.println(e);
				continue;
			}
			// Etf's map keeps insertion order, so inputs such as NAME=Tom print before values
			// added during the run.
			for (Map.Entry<String, String> value : Etf.getChildren().entrySet()) {
				out.println(value.getKey() + "=" + value.getValue());
			}
		}
	}
}
