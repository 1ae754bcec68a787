/*
 * After configuration, reads each class element under transactions, finds its compiled class file
 * through the locator and adds a reloadable JavaTransactions supplier for it to the transaction
 * container.
 */
package mirevel.engine;

import java.io.File;

import org.dom4j.Element;

import mirevel.annotations.AfterConfig;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.core.Stage;
import mirevel.engine.context.Log;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.util.ResourceLocator;

public class JavaCTLModule {

	@AfterConfig
	public void loadCTL(Element config, ClassLoader loader, ResourceLocator locator, Stage stage) {
		TdTransContainer container = (TdTransContainer) Context.getInstance(ITransContainer.class);

		Element transactions = config.element("transactions");
		if (transactions == null) {
			return;
		}
		// Any stage other than PRODUCTION is passed to the supplier as debug mode.
		boolean debugMode = stage != Stage.PRODUCTION;
		for (Element el : transactions.elements("class")) {
			String className = el.getTextTrim();
			Log.info("装载交易定义类：" + className);
			// For example a.b.Pay maps to classes/a/b/Pay.class; a class that fails to load is
			// logged and skipped.
			String fileName = "classes/" + className.replace('.', '/') + ".class";
			File file = locator.getFile(fileName);
			try {
				container.addSupplier(className, JavaEngineUtil.javaTransactionsSupplier(file, loader, debugMode));
			} catch (Exception t) {
				Log.error(t, "装载交易类%s失败！跳过之", file.getName());
			}
		}
	}

}
