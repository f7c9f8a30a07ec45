package be.valvivik.securestorage.exceptions;

/**
 * Exception thrown if a generic problem shows up during authentication to a card.
 */
public class AuthenticationException extends CardException {
	private static final long serialVersionUID = -6199641554818414657L;
	
	/**
	 * Used when the failure carries nothing more specific than a generic message.
	 */
	public AuthenticationException() {
		super("Excption during authentication protocol.");
	}

	public AuthenticationException(String info) {
		super(info);
	}

}
