/*
 * Checked exception carrying either a reason message or a wrapped exception as its cause.
 */
package be.kuleuven.cs.priman.exception;

public class CredentialException extends Exception {
	private static final long serialVersionUID = 1L;

	public CredentialException(String reason) {
		super(reason);
	}

	public CredentialException(Exception credException) {
		super(credException);
	}

}
