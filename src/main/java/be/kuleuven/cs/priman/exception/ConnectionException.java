/*
 * Checked exception that wraps an IOException as its cause.
 */
package be.kuleuven.cs.priman.exception;

import java.io.IOException;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(IOException exception) {
		super(exception);
	}

}
