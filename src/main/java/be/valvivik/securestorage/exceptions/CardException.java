/*
 * Checked exception for card problems, with the four standard Exception constructors; the more
 * specific card exceptions extend it.
 */
package be.valvivik.securestorage.exceptions;

public class CardException extends Exception {

	private static final long serialVersionUID = 198062129683869995L;

	public CardException() {
		super();
	}

	public CardException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CardException(String detailMessage) {
		super(detailMessage);
	}

	public CardException(Throwable throwable) {
		super(throwable);
	}
	
}
