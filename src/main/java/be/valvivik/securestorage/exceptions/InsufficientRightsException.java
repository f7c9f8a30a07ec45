package be.valvivik.securestorage.exceptions;

/**
 * Exception thrown when a PIN attempts to access/add files or perform operations
 * being limitited to the scope of a PUK.
 */
public class InsufficientRightsException extends CardException {
	private static final long serialVersionUID = -6187536455791124345L;

	/**
	 * Carries a fixed message. Callers cannot add detail about the refused operation.
	 */
	public InsufficientRightsException() {
		super("The requested operation is not allowed for the used authentication type (PIN/PUK).");
	}
}
