package mirevel.asm;

/**
 * Gives a new class name under the prefix at each call.
 */
public class ClassNameGen {

	private String prefix;
	private int count;

	public ClassNameGen(String prefix) {
		this.prefix = prefix;
	}

	public synchronized String apply() {
		return prefix + "$" + count++;
	}
}
