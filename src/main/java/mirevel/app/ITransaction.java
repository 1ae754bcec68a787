/*
 * A transaction as identified by its code string.
 */
package mirevel.app;

public interface ITransaction {

	String getCode();
}
