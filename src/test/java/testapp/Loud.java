/*
 * Its injected @Delegate field makes DecoratorTransformer turn this class into a decorator.
 */
package testapp;

import javax.decorator.Delegate;
import javax.inject.Inject;

public class Loud {

	@Inject
	@Delegate
	public CharSequence delegate;
}
