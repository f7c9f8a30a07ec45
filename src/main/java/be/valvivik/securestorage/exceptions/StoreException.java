/*
 * Checked exception for asset store failures, offering the same four constructors as Exception:
 * none, message, cause, or message plus cause.
 */
package be.valvivik.securestorage.exceptions;

public class StoreException extends Exception {
	private static final long serialVersionUID = -2147658416875424717L;

	public StoreException() {
		super();
	}

	public StoreException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public StoreException(String detailMessage) {
		super(detailMessage);
	}

	public StoreException(Throwable throwable) {
		super(throwable);
	}

}
