/*
 * Transactions the engine finds by @Code; @Data fields carry named values in and out, and
 * interceptors attach through bindings or @Interceptors.
 */
package testapp;

import javax.annotation.PostConstruct;
import javax.interceptor.Interceptors;

import mirevel.annotations.Code;
import mirevel.annotations.Data;
import mirevel.app.ITransContainer;

public class Shop {

	@Data
	String name;

	@Data
	String greeting;

	/**
	 * An int field: its text value is parsed on the way in, so COUNT=41 comes back as "42" after
	 * count runs.
	 */
	@Data
	int count;

	@PostConstruct
	void init() {
		Trace.add("init");
	}

	@Code("hello")
	@Logged
	public void hello() {
		greeting = "Hello " + name;
	}

	@Code("count")
	public void count() {
		count = count + 1;
	}

	@Code("audited")
	@Interceptors(Audit.class)
	public void audited() {
		Trace.add("audited");
	}

	@Code("lookup")
	public void lookup(ITransContainer container) {
		greeting = String.valueOf(container.getTransaction("hello") != null);
	}
}
