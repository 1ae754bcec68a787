/*
 * Builds a supplier whose first JavaTransactions is created immediately, so a load failure there
 * propagates to the caller.
 */
package mirevel.engine;

import java.io.File;

import mirevel.engine.context.Log;
import mirevel.util.ReloadableSupplier;

public class JavaEngineUtil {

	public static ReloadableSupplier<JavaTransactions> javaTransactionsSupplier(final File file, final ClassLoader loader, boolean debugMode) throws Exception {

		return new ReloadableSupplier<JavaTransactions>(new JavaTransactions(file, loader), file, debugMode) {
			@Override
			public void create() {
				// On failure the error is logged and ref keeps its previous value.
				try {
					this.ref = new JavaTransactions(f, loader);
				} catch (Exception t) {
					Log.error(t, "装载交易类%s失败！", f.getName());
				}
			}
		};
	}

}
