package testapp;

import mirevel.engine.context.Etf;

/**
 * Appends to the TRACE value what the test classes do.
 */
public class Trace {

	public static void add(String step) {
		String trace = Etf.getChildValue("TRACE");
		Etf.setChildValue("TRACE", trace == null ? step : trace + "," + step);
	}
}
