package mirevel.util;

import java.io.File;

/**
 * Files by their names relative to the application's home folder.
 */
public class ResourceLocator {

	private File home;

	public ResourceLocator(File home) {
		this.home = home;
	}

	public File getFile(String name) {
		return new File(home, name);
	}
}
