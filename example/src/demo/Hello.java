/*
 * hello() sets greeting from name, e.g. name Tom gives "Hello, Tom!"; it carries the code hello
 * and @Logged.
 */
package demo;

import mirevel.annotations.Code;
import mirevel.annotations.Data;
import mirevel.annotations.Desc;

public class Hello {

	@Data
	String name;

	@Data
	String greeting;

	@Code("hello")
	@Desc("greets NAME")
	@Logged
	public void hello() {
		greeting = "Hello, " + name + "!";
	}
}
