/*
 * The run mode, read from the config root's stage attribute by its exact name.
 */
package mirevel.core;

public enum Stage {
	PRODUCTION, DEVELOPMENT
}
