/*
 * Checked exception whose message names, through toString, the Technology for which no provider is
 * registered.
 */
package be.kuleuven.cs.priman.exception;

import be.kuleuven.cs.priman.Technology;

public class ProviderNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProviderNotFoundException(Technology tech) {
		super("Provider of Technology " + tech.toString() + " is not available");
	}

}
