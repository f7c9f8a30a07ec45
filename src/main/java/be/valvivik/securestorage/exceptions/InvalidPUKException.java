package be.valvivik.securestorage.exceptions;

/**
 * Exception thrown if invalid PUK is used during authentication.
 */
public class InvalidPUKException extends CardException {
	private static final long serialVersionUID = -137142522922238014L;

	/**
	 * Always uses the fixed message. A failed PUK adds no detail.
	 */
	public InvalidPUKException() {
		super("Invalid PUK used for authentication.");
	}
	
}
