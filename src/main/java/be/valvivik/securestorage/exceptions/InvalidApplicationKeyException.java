package be.valvivik.securestorage.exceptions;

/**
 * Exception thrown when an invalid application is used during authentication.
 */
public class InvalidApplicationKeyException extends CardException {
	private static final long serialVersionUID = -7194604036633219893L;

	/**
	 * Fixed message only. No cause or detail can be attached.
	 */
	public InvalidApplicationKeyException() {
		super("Invalid application key used during authentication.");
	}
}
