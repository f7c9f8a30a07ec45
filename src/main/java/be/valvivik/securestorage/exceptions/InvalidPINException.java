package be.valvivik.securestorage.exceptions;

/**
 * Exception thrown if invalid PIN is used during authentication.
 */
public class InvalidPINException extends CardException {
	private static final long serialVersionUID = -1100457777398153988L;

	/**
	 * Always uses the fixed message. A failed PIN adds no detail.
	 */
	public InvalidPINException() {
		super("Invalid PIN used for authentication.");
	}
}
