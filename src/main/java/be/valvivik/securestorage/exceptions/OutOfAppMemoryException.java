package be.valvivik.securestorage.exceptions;

/**
 * Exception thrown if the card is out of memory for installing/creating a 
 * new application.
 */
public class OutOfAppMemoryException extends CardException {
	private static final long serialVersionUID = 6615687849118433798L;

	/**
	 * Fixed message only, for when no further application fits on the card.
	 */
	public OutOfAppMemoryException() {
		super("Unable to add additional applications on the card, remove on first.");
	}
}
