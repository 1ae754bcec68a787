package mirevel.util;

import com.google.common.base.Supplier;

import java.io.File;

/**
 * In debug mode, a change of f's modification time since the last load calls create() before
 * ref is given.
 */
public abstract class ReloadableSupplier<T> implements Supplier<T> {

	protected T ref;
	protected File f;
	private boolean debugMode;
	private long lastModified;

	public ReloadableSupplier(T first, File f, boolean debugMode) {
		this.ref = first;
		this.f = f;
		this.debugMode = debugMode;
		this.lastModified = f.lastModified();
	}

	public abstract void create();

	@Override
	public synchronized T get() {
		if (debugMode && f.lastModified() != lastModified) {
			lastModified = f.lastModified();
			create();
		}
		return ref;
	}
}
