/*
 * Maps a transaction code to a Runnable for that transaction.
 */
package mirevel.app;

public interface ITransContainer {

	Runnable getTransaction(String txnCode);
}
