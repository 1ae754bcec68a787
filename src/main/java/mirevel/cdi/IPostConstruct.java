/*
 * Lifecycle callback contract with one no-argument method, postConstruct.
 */
package mirevel.cdi;

public interface IPostConstruct {

  void postConstruct();

}
