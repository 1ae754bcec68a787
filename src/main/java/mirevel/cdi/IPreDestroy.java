/*
 * Lifecycle callback contract with one no-argument method, preDestroy.
 */
package mirevel.cdi;

public interface IPreDestroy {
	
	void preDestroy();

}
