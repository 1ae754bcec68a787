/*
 * Each lookup calls get() on every supplier anew, so a supplier may hand back a rebuilt container;
 * the first non-null transaction wins, and null means no container knows the code.
 */
package mirevel.engine.tpel;

import com.google.common.base.Supplier;
import com.google.common.collect.Maps;

import java.util.Map;

import mirevel.app.ITransContainer;

/**
 * Asks each supplier's current container in the order added.
 */
public class TdTransContainer implements ITransContainer {

	private Map<String, Supplier<? extends ITransContainer>> suppliers = Maps.newLinkedHashMap();

	public void addSupplier(String name, Supplier<? extends ITransContainer> supplier) {
		// Adding a name again keeps its place in the order but replaces its supplier.
		suppliers.put(name, supplier);
	}

	@Override
	public Runnable getTransaction(String txnCode) {
		for (Supplier<? extends ITransContainer> supplier : suppliers.values()) {
			Runnable transaction = supplier.get().getTransaction(txnCode);
			if (transaction != null) {
				return transaction;
			}
		}
		return null;
	}
}
