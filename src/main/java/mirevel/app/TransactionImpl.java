/*
 * Pairs a transaction code with a task; run() hands straight to the task, so a null task fails
 * only when the transaction runs.
 */
package mirevel.app;

public class TransactionImpl implements ITransaction, Runnable {

	private String code;
	private String description;
	private Runnable task;
	private String position;

	public TransactionImpl(String code, String description, Runnable task, String position) {
		this.code = code;
		this.description = description;
		this.task = task;
		this.position = position;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public void run() {
		task.run();
	}
}
